/*
 * Turns outreach job rows and daily send plans into short display labels and colour roles. of()
 * picks a badge from the row's status; any status other than sent or failed falls back to a
 * schedule-based label. stamp and breakdownLines format instants in the given zone and reuse
 * dayLabel to name each day relative to the day containing nowMs. The only shared state is the two
 * fixed US-locale formatters.
 */
package com.evtalio.app.ui

import com.evtalio.app.data.OutreachEntity
import com.evtalio.core.outreach.DayPlan
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Pure UI helpers for the outreach job badges — no Android types, JVM-testable. */
object OutreachBadges {

    /**
     * This is a 24-hour clock, so 9:02 PM renders as "21:02".
     */
    private val CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
    /**
     * Locale.US keeps weekday and month names in English on every device, e.g. "Fri 3 May".
     */
    private val DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)

    /** "Today" / "Tomorrow" / otherwise a short date. */
    fun dayLabel(date: LocalDate, today: LocalDate): String = when (date) {
        // Dates are matched by equality, so any past date or a date two or more days ahead falls
        // through to the short date.
        today -> "Today"
        today.plusDays(1) -> "Tomorrow"
        else -> date.format(DAY)
    }

    /** Badge for a job row, or null when there is no job row. */
    fun of(
        row: OutreachEntity?,
        nowMs: Long,
        online: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): OutreachBadge? {
        if (row == null) return null
        return when (row.status) {
            OutreachEntity.STATUS_SENT -> OutreachBadge(
                label = "Sent",
                kind = PillKind.Green,
                detail = row.sentAt?.let { "Sent ${stamp(it, nowMs, zone)}" } ?: "",
            )
            OutreachEntity.STATUS_FAILED -> OutreachBadge(
                label = "Failed",
                kind = PillKind.Red,
                detail = row.lastError ?: "",
            )
            else -> {
                // Both dates are resolved in the same zone, so "Today" follows the local calendar
                // rather than UTC.
                val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
                val schedDay = Instant.ofEpochMilli(row.scheduledAt).atZone(zone).toLocalDate()
                val clock = Instant.ofEpochMilli(row.scheduledAt).atZone(zone).format(CLOCK)
                // Due but offline: the send waits for connectivity.
                if (row.scheduledAt <= nowMs && !online) {
                    // This needs both a reached or passed send time and no connectivity; a
                    // past-due job while online still shows "Scheduled" with its original day.
                    OutreachBadge(
                        label = "Waiting for network",
                        kind = PillKind.Amber,
                        detail = "Sends when the phone is back online",
                    )
                } else {
                    // For a send due at 09:30 tomorrow local time, this gives "Scheduled Tomorrow"
                    // and "Around 09:30".
                    OutreachBadge(
                        label = "Scheduled ${dayLabel(schedDay, today)}",
                        kind = PillKind.Blue,
                        detail = "Around $clock",
                    )
                }
            }
        }
    }

    private fun stamp(ms: Long, nowMs: Long, zone: ZoneId): String {
        val zdt = Instant.ofEpochMilli(ms).atZone(zone)
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        // Lowercasing and then capitalising only the first character turns "Fri 3 May" into "Fri 3
        // may".
        val day = dayLabel(zdt.toLocalDate(), today).lowercase(Locale.US)
        return "${day.replaceFirstChar { it.uppercase() }} ${zdt.format(CLOCK)}" // e.g. "Tomorrow 09:02"
    }

    /**
     * Human breakdown lines for a daily plan, e.g.
     * "Today: 5 emails (09:00-13:00)".
     */
    fun breakdownLines(
        days: List<DayPlan>,
        nowMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<String> {
        // Every plan day is labelled against this one reference date.
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        return days.map { day ->
            val first = Instant.ofEpochMilli(day.firstAtMs).atZone(zone).format(CLOCK)
            val last = Instant.ofEpochMilli(day.lastAtMs).atZone(zone).format(CLOCK)
            // A single-email day shows one time and no plural, e.g. "Today: 1 email (09:00)".
            val window = if (day.count == 1) first else "$first-$last"
            "${dayLabel(day.date, today)}: ${day.count} email${if (day.count == 1) "" else "s"} ($window)"
        }
    }
}
