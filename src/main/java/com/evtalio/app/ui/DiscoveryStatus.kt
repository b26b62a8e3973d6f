package com.evtalio.app.ui

import com.evtalio.core.search.StepTracker

/** Progress of a discovery run: the current step out of [steps], with per-source counts. */
data class DiscoveryStatus(
    val step: Int = 1,
    val label: String = "",
    val map: Int = 0,
    val web: Int = 0,
    val crawled: Int = 0,
    val steps: Int = StepTracker.STEPS,
    val scanned: Int = 0,
)
