package com.evtalio.core.outreach

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * What the pacer needs, and nothing else: the daily ceiling and a sending window expressed in its own
 * clock and zone.
 */
data class OutreachConfig(
    val dailyLimit: Int = DailyLimit.DEFAULT.perDay,
    val windowStart: LocalTime = DEFAULT_START,
    val windowEnd: LocalTime = DEFAULT_END,
    val zone: ZoneId = ZoneId.of("Asia/Karachi"),
) {
    /** At least one send a day. */
    val limit: Int get() = dailyLimit.coerceAtLeast(1)

    /**
     * A window is only usable if it ends after it begins; otherwise the default window is used.
     */
    private val validWindow: Boolean get() = windowEnd.isAfter(windowStart)

    /**
     * Start and end fall back together, so an invalid window never pairs a custom start with the
     * default end.
     */
    val start: LocalTime get() = if (validWindow) windowStart else DEFAULT_START
    val end: LocalTime get() = if (validWindow) windowEnd else DEFAULT_END

    /** Window length in minutes. */
    val windowMinutes: Int get() = (end.toSecondOfDay() - start.toSecondOfDay()) / 60

    /**
     * Minutes between consecutive sends, spreading the daily limit evenly over the window.
     */
    val baseIntervalMinutes: Double get() = windowMinutes.toDouble() / limit

    /**
     * Per ZonedDateTime.of, a local time inside a DST gap moves later by the gap's length.
     */
    fun windowStartAt(date: LocalDate): Long =
        ZonedDateTime.of(date, start, zone).toInstant().toEpochMilli()

    fun windowEndAt(date: LocalDate): Long =
        ZonedDateTime.of(date, end, zone).toInstant().toEpochMilli()

    /** Which local calendar day a timestamp falls in. */
    fun dateOf(epochMs: Long): LocalDate = Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate()

    /**
     * Uses the zone's first valid instant of the day, which is not always local midnight.
     */
    fun startOfDay(date: LocalDate): Long = date.atStartOfDay(zone).toInstant().toEpochMilli()

    companion object {
        // The default 09:00–18:00 window is 540 minutes; at 60 a day that is one send every 9
        // minutes.
        val DEFAULT_START: LocalTime = LocalTime.of(9, 0)
        val DEFAULT_END: LocalTime = LocalTime.of(18, 0)
    }
}
