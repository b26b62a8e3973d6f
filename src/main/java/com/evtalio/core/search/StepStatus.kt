package com.evtalio.core.search

/**
 * Status of a search run: the step it is on and what it has found so far.
 *
 * @param step      which step (1–[StepTracker.STEPS]) is executing right now.
 * @param label     plain-language name of that step.
 * @param map       map businesses found so far this run.
 * @param web       web entries found so far this run.
 * @param places    places entries found so far this run.
 * @param crawled   pages the crawler has fetched so far this run.
 * @param steps     total number of steps.
 * @param scanned   number of results scanned so far this run.
 */
data class StepStatus(
    val step: Int,
    val label: String,
    val map: Int = 0,
    val web: Int = 0,
    val places: Int = 0,
    val crawled: Int = 0,
    val steps: Int = StepTracker.STEPS,
    val scanned: Int = 0,
) {
    /** The header line, e.g. "Step 2 of 4 · Fetching". */
    val text: String get() = "Step $step of $steps · $label"
}
