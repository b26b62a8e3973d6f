/*
 * Drives OutreachEngine.tick against an in-memory queue. On each tick the engine sends at most the
 * due head row through the supplied function, then records either the send or the attempt in the
 * store and moves the remaining rows to new slots. The returned TickOutcome holds the sent and
 * failed counts and the next scheduled time. Time comes from the now lambda and spacing jitter
 * from a seeded Random, so results repeat from run to run.
 */
package com.evtalio.core.outreach

import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OutreachEngineTest {

    /**
     * A 09:00 to 18:00 UTC window with 60 sends a day, so only the window and the spacing bind
     * unless a test lowers the limit.
     */
    private val cfg = OutreachConfig(dailyLimit = 60, windowStart = LocalTime.of(9, 0), windowEnd = LocalTime.of(18, 0), zone = ZoneOffset.UTC)
    /**
     * Gives the epoch millis for the given day and UTC time in the month fixed here.
     */
    private fun at(day: Int, h: Int, m: Int = 0) = ZonedDateTime.of(2025, 3, day, h, m, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli()

    /** The queue as a Room table would keep it: pending rows, send times, attempt log. */
    private class Store(vararg items: OutreachItem) : OutreachStore {
        val rows = items.toMutableList()
        val sent = mutableListOf<Long>()
        val attempts = mutableListOf<Triple<Int, String, Boolean>>()
        // Rows are sorted by scheduled time, so the head is the earliest slot.
        override suspend fun pending() = rows.sortedBy { it.scheduledAt }
        // sentSince lets the engine count today's sends toward the daily limit.
        override suspend fun sentSince(sinceMs: Long) = sent.filter { it >= sinceMs }
        // Rows missing from the slot map keep their time.
        override suspend fun reschedule(slots: Map<Long, Long>) { rows.replaceAll { r -> slots[r.id]?.let { r.copy(scheduledAt = it) } ?: r } }
        override suspend fun markSent(id: Long, atMs: Long) { rows.removeAll { it.id == id }; sent += atMs }
        override suspend fun markAttempt(id: Long, attempts: Int, error: String, failed: Boolean) {
            this.attempts += Triple(attempts, error, failed)
            // A final failure removes the row; otherwise the row stays with its raised attempt
            // count.
            if (failed) rows.removeAll { it.id == id } else rows.replaceAll { if (it.id == id) it.copy(attempts = attempts) else it }
        }
    }

    private fun item(id: Long, atMs: Long) = OutreachItem(id, "osm:$id", "lead$id@shop.example", atMs, 0)

    private fun engine(store: Store, config: OutreachConfig = cfg, now: () -> Long, result: (OutreachItem) -> SendResult) =
        OutreachEngine(store, { config }, { result(it) }, now, Random(1))

    @Test
    fun dueRowInWindowIsSentAndTheRestSpacedOut() = runBlocking {
        val store = Store(item(1, at(3, 10)), item(2, at(3, 10)))
        val delivered = mutableListOf<String>()
        val out = engine(store, now = { at(3, 10) }) { delivered += it.to; SendResult.OK }.tick()
        assertEquals(listOf("lead1@shop.example"), delivered)
        // Only the head row is sent; the second row is moved to a later slot, and that slot
        // becomes nextAtMs.
        assertEquals(TickOutcome(1, 0, store.rows.single().scheduledAt), out)
        assertEquals(listOf(at(3, 10)), store.sent)
        // The next row waits at least the minimum spacing after the send.
        assertTrue(store.rows.single().scheduledAt >= at(3, 10) + OutreachPlanner.MIN_SPACING_MS)
    }

    @Test
    fun outsideTheWindowOrOverTheDailyLimitNothingIsSent() = runBlocking {
        // After hours: the row moves to the next morning's window start.
        val late = Store(item(1, at(3, 17, 50)))
        // At 20:00 the 17:50 slot is past and outside the window, so it moves to 09:00 the next
        // day without a send.
        val out = engine(late, now = { at(3, 20) }) { error("must not send") }.tick()
        assertEquals(TickOutcome(0, 0, at(4, 9)), out)

        // Limit reached today: the row moves to tomorrow, too.
        val full = Store(item(1, at(3, 10))).apply { sent += at(3, 9, 30) }
        // One send already today with a limit of 1 pushes the row to the next day's window start.
        val limited = engine(full, cfg.copy(dailyLimit = 1), now = { at(3, 10) }) { error("must not send") }.tick()
        assertEquals(TickOutcome(0, 0, at(4, 9)), limited)
    }

    @Test
    fun transientFailureIsRetriedUpToThreeAttemptsThenFails() = runBlocking {
        val store = Store(item(1, at(3, 10)))
        var now = at(3, 10)
        val e = engine(store, now = { now }) { SendResult.transient("421 try later") }
        // After each tick the clock jumps to the row's new slot, so each retry is due on the next
        // tick.
        val outcomes = (1..3).map { e.tick().also { store.rows.firstOrNull()?.let { now = it.scheduledAt } } }
        // Attempts 1 and 2 reschedule the row, and attempt 3 marks it failed and removes it.
        assertEquals(listOf(0, 0, 1), outcomes.map { it.failed })
        assertEquals(
            listOf(Triple(1, "421 try later", false), Triple(2, "421 try later", false), Triple(3, "421 try later", true)),
            store.attempts,
        )
        assertTrue(store.rows.isEmpty() && store.sent.isEmpty())
        // With the queue empty there is no next time.
        assertEquals(null, outcomes.last().nextAtMs)
    }

    @Test
    fun permanentFailureIsFinalAtOnce() = runBlocking {
        val store = Store(item(1, at(3, 10)), item(2, at(3, 10)))
        // A permanent error removes the row after a single attempt, and the second row waits for a
        // later tick.
        val out = engine(store, now = { at(3, 10) }) { SendResult.permanent("550 no such user") }.tick()
        assertEquals(0, out.sent)
        assertEquals(1, out.failed)
        assertEquals(listOf(Triple(1, "550 no such user", true)), store.attempts)
        assertEquals(listOf(2L), store.rows.map { it.id })
    }
}
