package com.evtalio.core.outreach

import java.time.LocalDate

/**
 * Where a single day stands: how much of the budget is gone and the clocks a pacer must respect.
 */
data class DayPlan(
    val date: LocalDate,
    val count: Int,
    val firstAtMs: Long,
    val lastAtMs: Long,
)
