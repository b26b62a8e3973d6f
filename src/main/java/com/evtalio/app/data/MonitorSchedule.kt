package com.evtalio.app.data

import java.time.Duration
import java.time.ZonedDateTime

/**
 * Helpers for a monitor that runs at a set time of day: turns that time-of-day into the delay
 * until the next run, and builds the unique work name for a schedule.
 */
object MonitorSchedule {
    /** Repeat period of a scheduled monitor, in hours. */
    const val PERIOD_HOURS = 24L

    /**
     * Two-digit hour 00–23 and minute 00–59, so "7:00" and "24:00" do not match.
     */
    val TIME_FORMAT = Regex("([01]\\d|2[0-3]):[0-5]\\d")

    /** True for a 24-hour "HH:mm" string (00:00–23:59). */
    fun isValidTime(value: String): Boolean = TIME_FORMAT.matches(value.trim())

    /**
     * The delay from [now] until the next occurrence of "HH:mm" local time. If that time today has
     * already passed (or is now), the next occurrence is tomorrow — so a "daily at 07:00" monitor
     * registered at 09:00 first runs at 07:00 the next day.
     */
    fun delayUntilNext(timeOfDay: String, now: ZonedDateTime = ZonedDateTime.now()): Duration {
        // Expects text that passed isValidTime; other input throws on toInt or on a missing minute
        // part.
        val (h, m) = timeOfDay.trim().split(":").map { it.toInt() }
        var next = now.withHour(h).withMinute(m).withSecond(0).withNano(0)
        // An exact match also moves to tomorrow instead of giving a zero delay.
        if (!next.isAfter(now)) next = next.plusDays(1)
        return Duration.between(now, next)
    }

    /** The unique work name for a scheduled job. */
    fun uniqueWorkName(id: Long): String = "evtalio-monitor-$id"
}
