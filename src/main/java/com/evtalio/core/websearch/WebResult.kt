/*
 * Bundles a web search outcome: leads plus warnings and counts that default to empty or zero.
 */
package com.evtalio.core.websearch

import com.evtalio.core.model.Lead

data class WebResult(
    val leads: List<Lead>,
    val warnings: List<String> = emptyList(),
    val calls: Map<ProviderId, Int> = emptyMap(),
    val rejectedUnrelated: Int = 0,
    val skippedSeen: Int = 0,
    val windowsUsed: Int = 0,
)
