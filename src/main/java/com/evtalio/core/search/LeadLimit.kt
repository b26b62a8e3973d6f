package com.evtalio.core.search

/**
 * Choices for how many leads to *gather* per run.
 * 100000 is "max": collect as many as the run can find.
 */
object LeadLimit {
    /**
     * ALL is last, and label shows it as "Max (All)".
     */
    val OPTIONS = listOf(25, 50, 100, 200, ALL)
    const val ALL = 100_000
    const val DEFAULT = 100

    /** Upper bound for how far the map is queried. */
    const val MAP_MAX = 5_000

    /** Web windows a run with a limit may walk. */
    private const val WINDOWS = 6

    /**
     * Any limit at or above ALL is labelled as max, not only ALL itself.
     */
    fun label(limit: Int): String = if (limit >= ALL) "Max (All)" else limit.toString()

    /**
     * How many results to fetch from the map. Over-fetches relative to the limit,
     * kept between 200 and [MAP_MAX].
     */
    fun osmLimit(limit: Int, osmSaved: Int): Int =
        if (limit > 0) (minOf(limit, 1250) * 4 + osmSaved).coerceIn(200, MAP_MAX)
        else 200

    /**
     * How many website-checkable candidates to take each run: twice the limit,
     * kept between [base] and 400, or [base] when there is no limit.
     */
    fun siteBudget(limit: Int, base: Int): Int =
        if (limit <= 0) base else (limit * 2).coerceIn(base, 400)

    /** Web windows merged per run. */
    fun windows(limit: Int): Int = if (limit <= 0) 1 else WINDOWS

    /**
     * How far to step the window walk forward for the next run.
     *
     * Only a completed run that excludes seen leads and uses the web steps
     * forward — by the windows it used, or by one when there is no limit.
     * Any other run returns 0 and keeps the same window.
     */
    fun advance(completed: Boolean, excludeSeen: Boolean, usesWeb: Boolean, limit: Int, windowsUsed: Int): Int =
        if (completed && excludeSeen && usesWeb) (if (limit > 0) windowsUsed else 1) else 0
}
