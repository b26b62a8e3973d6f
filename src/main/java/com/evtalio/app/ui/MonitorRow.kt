package com.evtalio.app.ui

/** A saved watch as shown on the Monitors screen. */
data class MonitorRow(
    val id: Long,
    val niche: String,
    val city: String,
    val locationLabel: String,
    val enabled: Boolean,
    val timeOfDay: String,
    val sources: String,
    val lastRun: String? = null,
    /** Whether a run queues emails automatically. */
    val autoQueueEmails: Boolean = false,
)
