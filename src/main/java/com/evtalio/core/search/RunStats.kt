package com.evtalio.core.search

import com.evtalio.core.model.Lead

/**
 * Snapshot of one run's search counts:
 *
 *  - [freshLeads]          — the new leads found.
 *  - [skippedSeen]         — leads skipped as already seen.
 *  - [rejectedUnrelated]   — leads rejected as unrelated.
 *  - [skippedDnc]          — leads skipped for being on the Do-Not-Contact list.
 *  - [limitReached]        — whether the run hit its limit.
 *  - [webWindowsUsed]      — web windows walked this run.
 *  - [mapUnavailable]      — why the map was unavailable, or null.
 */
data class RunStats(
    val freshLeads: List<Lead> = emptyList(),
    val skippedSeen: Int = 0,
    val rejectedUnrelated: Int = 0,
    val skippedDnc: Int = 0,
    val limitReached: Boolean = false,
    val webWindowsUsed: Int = 0,
    val mapUnavailable: String? = null,
)
