package com.evtalio.core.outreach

/** Persistence surface the schedule needs. */
interface OutreachStore {
    /** Pending rows. */
    suspend fun pending(): List<OutreachItem>

    /** Send times at or after [sinceMs]. */
    suspend fun sentSince(sinceMs: Long): List<Long>

    /** Persist new slot times for pending rows (id → slot). */
    suspend fun reschedule(slots: Map<Long, Long>)

    /** Mark a row sent at [atMs]. */
    suspend fun markSent(id: Long, atMs: Long)

    /** Record an attempt with its [error]; [failed] marks the row as failed. */
    suspend fun markAttempt(id: Long, attempts: Int, error: String, failed: Boolean)
}
