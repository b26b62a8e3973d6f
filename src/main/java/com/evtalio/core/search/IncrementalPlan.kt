package com.evtalio.core.search

/**
 * Decides *where* to start looking and *how* to word the query for this run, so
 * successive runs reach results beyond the same top ones.
 *
 * Two layers, applied to different things:
 *
 *  1. **The web window** — which page(s) of the provider results to fetch
 *     ([forPagingProvider]).
 *
 *  2. **Query phrasing** ([MODIFIERS]) — put in front of the query so the engine
 *     returns a *different* set of results ([modifierForSinglePage]).
 *
 * Pure functions of the run counter.
 */
object IncrementalPlan {

    /** Pages per window for paging providers. */
    const val WINDOW = 3

    /** Window positions before they repeat. */
    const val WINDOWS = 3

    /** Put in front of the query to vary the result set run to run. */
    val MODIFIERS = listOf(
        "best", "top rated", "affordable", "trusted",
        "city center", "downtown", "professional", "new",
    )

    /**
     * The pages to fetch for [run]. Rotates `start` through [WINDOWS] positions
     * (pages 1, 1 + WINDOW, 1 + 2 * WINDOW); each full cycle after the first uses
     * the next [MODIFIERS] entry so a later cycle re-covers the same depth with
     * different results. The first cycle uses no modifier.
     */
    fun forPagingProvider(run: Int): WebWindow {
        // A negative run counter is treated as run 0, so it gets the first window and no modifier.
        val w = run.coerceAtLeast(0)
        val cycle = w / WINDOWS
        // Example: run 4 gives cycle 1 and so MODIFIERS[0]. The modifier list wraps after 8
        // cycles, which is 24 runs.
        val modifier = if (cycle == 0) "" else MODIFIERS[(cycle - 1) % MODIFIERS.size]
        // The start page rotates through 1, 4 and 7. Run 4 starts at 1 + (4 % 3) * 3 = 4.
        val start = 1 + (w % WINDOWS) * WINDOW
        return WebWindow(start, modifier)
    }

    /** Modifier for single-page providers (no deep paging): rotate one per run. */
    fun modifierForSinglePage(run: Int): String =
        if (run <= 0) "" else MODIFIERS[(run - 1) % MODIFIERS.size]

    /** [query] with [modifier] put in front, or unchanged when there is none. */
    fun withModifier(query: String, modifier: String): String =
        if (modifier.isBlank()) query else "$modifier $query"
}
