package com.evtalio.core.outreach

/** The scheduling decision for the tick planner. */
sealed interface TickDecision {
    /** Send this pending outreach now. */
    data object SendNow : TickDecision

    /** Wake at [untilMs]. */
    data class Wait(val untilMs: Long) : TickDecision

    /** Re-evaluate the schedule. */
    data object Rebase : TickDecision

    /** Nothing to do. */
    data object Idle : TickDecision
}
