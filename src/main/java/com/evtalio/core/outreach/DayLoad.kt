package com.evtalio.core.outreach

/**
 * A day's send history: how many were sent and when the last one went out.
 */
data class DayLoad(
    val count: Int = 0,
    val lastAtMs: Long? = null,
)
