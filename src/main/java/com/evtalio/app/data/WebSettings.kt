/*
 * Holds web search settings as an immutable value, with one unconfigured row per provider by
 * default, and derives key flags from those rows.
 */
package com.evtalio.app.data

import com.evtalio.core.websearch.ProviderId

data class WebSettings(
    val rows: List<KeyRow> = ProviderId.entries.map { KeyRow(it, false, "Not set") },
    val active: String = "",
    val fallback: String = "",
    val usePlaces: Boolean = false,
    val useFirecrawl: Boolean = false,
    val depth: Int = 4,
    val monthlyCap: Int = 0,
    val usageText: String = "",
    val aiKeyConfigured: Boolean = false,
) {
    // True only if some configured row's provider has isSearch set, so the default rows give
    // false.
    val hasSearchKey: Boolean get() = rows.any { it.id.isSearch && it.configured }
    val hasPlacesKey: Boolean get() = rows.any { it.id == ProviderId.PLACES && it.configured }
}
