package com.evtalio.core.outreach

/** Outcome of one tick: what happened and when to wake next. */
data class TickOutcome(val sent: Int, val failed: Int, val nextAtMs: Long?)
