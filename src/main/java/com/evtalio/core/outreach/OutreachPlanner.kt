package com.evtalio.core.outreach

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.random.Random

/**
 * Pure slot planning for the outreach queue. Times are epoch-millis;
 * pass [random] for deterministic results.
 */
object OutreachPlanner {
    /** Spacing jitter: each gap is spread plus/minus 20% around the base. */
    const val JITTER = 0.2

    /** Floor on the spread between consecutive slots. */
    const val MIN_SPACING_MS = 5 * 60 * 1000L

    /** How long a missed slot may lag before a tick reschedules instead of
     * sending. */
    const val STALE_AFTER_MS = 10 * 60 * 1000L

    private const val MAX_DAYS = 400
    private val CLOCK = DateTimeFormatter.ofPattern("HH:mm")

    /** One jittered gap for [cfg], floored at [MIN_SPACING_MS]. */
    fun gapMs(cfg: OutreachConfig, random: Random): Long {
        val base = cfg.baseIntervalMinutes * 60_000.0
        // The factor falls in [0.8, 1.2). For example, a 30-minute base gives gaps from 1,440,000
        // ms up to just under 2,160,000 ms.
        val jittered = base * (1 + JITTER * (random.nextDouble() * 2 - 1))
        return jittered.toLong().coerceAtLeast(MIN_SPACING_MS)
    }

    /** The min/max gap window (minutes): plus/minus 20%, same as
     * [gapMs]'s jitter, floored at 5 minutes. */
    fun gapRangeMinutes(cfg: OutreachConfig): Pair<Double, Double> {
        val base = cfg.baseIntervalMinutes
        // For example, a 5-minute base gives min 5 (4 floored) and max 6.
        val min = (base * (1 - JITTER)).coerceAtLeast(5.0)
        val max = (base * (1 + JITTER)).coerceAtLeast(min)
        return min to max
    }

    /**
     * Assign a send time to each of [count] rows in order: walking
     * days from today, emit slots spread through each day's send window
     * (honouring already-booked entries in [booked]) until every row has
     * one. Never books more than the daily limit on a day.
     */
    fun plan(
        count: Int,
        nowMs: Long,
        booked: Map<LocalDate, DayLoad>,
        cfg: OutreachConfig,
        random: Random = Random.Default,
    ): List<Long> {
        if (count <= 0) return emptyList()
        val today = cfg.dateOf(nowMs)
        val slots = ArrayList<Long>(count)
        var day = today
        var guard = 0
        // If the limit is zero or the window is empty, no slots ever fit. The guard stops after
        // 400 days, so the list may be shorter than count.
        while (slots.size < count && guard++ < MAX_DAYS) {
            val load = booked[day] ?: DayLoad()
            // This goes negative when a day is already over its limit, and then the day is
            // skipped.
            var free = cfg.limit - load.count
            if (free > 0) {
                val end = cfg.windowEndAt(day)
                var cursor = cfg.windowStartAt(day)
                // Slots for today never start before now.
                if (day == today) cursor = maxOf(cursor, nowMs)
                // The first new slot on a day sits at least one jittered gap after that day's
                // latest booked or sent entry.
                load.lastAtMs?.let { cursor = maxOf(cursor, it + gapMs(cfg, random)) }
                while (free > 0 && cursor < end && slots.size < count) {
                    slots.add(cursor); free--
                    cursor += gapMs(cfg, random)
                }
            }
            day = day.plusDays(1)
        }
        return slots
    }

    /** Roll sent `sentAt` + booked `scheduledAt` times up into day loads. */
    fun loads(
        sentAtMs: Collection<Long>,
        scheduledAtMs: Collection<Long>,
        cfg: OutreachConfig,
    ): Map<LocalDate, DayLoad> {
        val out = HashMap<LocalDate, DayLoad>()
        // Both lists count toward one day, so a time present in both is counted twice.
        for (t in sentAtMs + scheduledAtMs) {
            val d = cfg.dateOf(t)
            val cur = out[d] ?: DayLoad()
            out[d] = DayLoad(cur.count + 1, maxOf(cur.lastAtMs ?: t, t))
        }
        return out
    }

    fun breakdown(slots: List<Long>, cfg: OutreachConfig): List<DayPlan> = slots
        .groupBy { cfg.dateOf(it) }
        .toSortedMap()
        .map { (date, times) -> DayPlan(date, times.size, times.min(), times.max()) }

    /**
     * One worker tick's decision. [headAtMs] is the queue head's slot
     * (null when drained), [sentToday] the day's sends so far, and
     * [lastActivityMs] the latest activity, which must lie at least
     * [MIN_SPACING_MS] back for a send.
     */
    fun decide(
        nowMs: Long,
        headAtMs: Long?,
        sentToday: Int,
        lastActivityMs: Long?,
        cfg: OutreachConfig,
    ): TickDecision {
        if (headAtMs == null) return TickDecision.Idle
        if (headAtMs > nowMs) return TickDecision.Wait(headAtMs)
        val day = cfg.dateOf(nowMs)
        // The window is half-open, so a tick exactly at the window end is out.
        val inWindow = nowMs in cfg.windowStartAt(day) until cfg.windowEndAt(day)
        return when {
            !inWindow -> TickDecision.Rebase
            sentToday >= cfg.limit -> TickDecision.Rebase
            // A head more than 10 minutes late is rescheduled rather than sent.
            nowMs - headAtMs > STALE_AFTER_MS -> TickDecision.Rebase
            lastActivityMs != null && nowMs - lastActivityMs < MIN_SPACING_MS ->
                TickDecision.Rebase
            else -> TickDecision.SendNow
        }
    }

    fun clock(time: LocalTime): String = time.format(CLOCK)

    /** "10 min" / "1.5 min" — plain-language interval. */
    fun minutesLabel(minutes: Double): String {
        // 1.5 shows as "1.5", 2.0 as "2" and 12.4 as "12". Locale.US keeps the decimal point a
        // dot.
        val pretty = if (minutes >= 10) Math.round(minutes).toString()
        else "%.1f".format(Locale.US, minutes).removeSuffix(".0")
        return "$pretty min"
    }

    /** One plain summary line of the schedule. */
    fun caption(cfg: OutreachConfig): String {
        val (lo, hi) = gapRangeMinutes(cfg)
        return "${cfg.limit} a day: about one email every " +
            "${minutesLabel(cfg.baseIntervalMinutes)} between " +
            "${clock(cfg.start)} and ${clock(cfg.end)} " +
            "(${Math.round(lo)}-${Math.round(hi)} min apart, never under 5)"
    }
}
