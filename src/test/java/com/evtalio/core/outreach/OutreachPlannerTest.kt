/*
 * Checks OutreachPlanner's pure scheduling. plan spreads a number of sends over each day's window,
 * within the daily limit and the minimum spacing, and breakdown groups the resulting slots by day.
 * decide tells a tick whether to idle, wait, send now or rebase the queue. The config here allows
 * three sends a day between 09:00 and 12:00 UTC.
 */
package com.evtalio.core.outreach

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OutreachPlannerTest {

    private val cfg = OutreachConfig(dailyLimit = 3, windowStart = LocalTime.of(9, 0), windowEnd = LocalTime.of(12, 0), zone = ZoneOffset.UTC)
    private fun at(day: Int, h: Int, m: Int = 0) = ZonedDateTime.of(2025, 3, day, h, m, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli()

    @Test
    fun planFillsEachDayWindowUpToTheLimitThenSpillsOver() {
        // Asks for five slots from 10:00, with today already showing one send at 09:30.
        val slots = OutreachPlanner.plan(5, at(3, 10), mapOf(LocalDate.of(2025, 3, 3) to DayLoad(1, at(3, 9, 30))), cfg, Random(7))
        val days = OutreachPlanner.breakdown(slots, cfg)
        // One already sent today leaves two slots today; the rest go to tomorrow's window.
        assertEquals(listOf(2, 3), days.map { it.count })
        assertEquals(at(4, 9), days[1].firstAtMs)
        // Today's first slot keeps a gap after the last send and never precedes now.
        assertTrue(slots[0] >= at(3, 9, 30) + OutreachPlanner.MIN_SPACING_MS && slots[0] >= at(3, 10))
        // Consecutive slots, including the jump to the next day, are at least the minimum spacing
        // apart.
        slots.zipWithNext().forEach { (a, b) -> assertTrue(b - a >= OutreachPlanner.MIN_SPACING_MS) }
        // Each slot lies inside its own day's window, which includes the start and excludes the
        // end.
        slots.forEach { t -> assertTrue(t < cfg.windowEndAt(cfg.dateOf(t)) && t >= cfg.windowStartAt(cfg.dateOf(t))) }
    }

    @Test
    fun invalidWindowFallsBackToTheDefault() {
        val bad = cfg.copy(windowStart = LocalTime.of(18, 0), windowEnd = LocalTime.of(9, 0))
        // A window that starts after it ends falls back to the default hours.
        assertEquals(OutreachConfig.DEFAULT_START to OutreachConfig.DEFAULT_END, bad.start to bad.end)
        // A daily limit of zero is raised to one.
        assertEquals(1, cfg.copy(dailyLimit = 0).limit)
    }

    @Test
    fun decideRules() {
        fun d(now: Long, head: Long?, sent: Int = 0, last: Long? = null) = OutreachPlanner.decide(now, head, sent, last, cfg)
        assertEquals(TickDecision.Idle, d(at(3, 10), null))
        // A head slot in the future is waited for, and a slot that is due now inside the window is
        // sent.
        assertEquals(TickDecision.Wait(at(3, 11)), d(at(3, 10), at(3, 11)))
        assertEquals(TickDecision.SendNow, d(at(3, 10), at(3, 10)))
        assertEquals(TickDecision.Rebase, d(at(3, 12), at(3, 11, 59)))          // window end is exclusive
        assertEquals(TickDecision.Rebase, d(at(3, 10), at(3, 10), sent = 3))   // daily limit
        assertEquals(TickDecision.Rebase, d(at(3, 10, 11), at(3, 10)))         // stale slot
        assertEquals(TickDecision.Rebase, d(at(3, 10), at(3, 10), last = at(3, 9, 57)))  // spacing
    }
}
