package com.evtalio.app.ui

/**
 * A [city] crossed with a [niche] category — both keys, or null meaning "any".
 * `(null, null)` is "all".
 */
data class ProspectSelection(val city: String? = null, val niche: String? = null) {
    /** True when neither city nor niche is narrowed. */
    val isAll: Boolean get() = city == null && niche == null
}
