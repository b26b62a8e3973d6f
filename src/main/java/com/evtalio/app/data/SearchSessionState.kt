package com.evtalio.app.data

import kotlinx.serialization.Serializable

/**
 * One unbroken story of a search — forced FORWARD, never replaced by whichever update
 * arrived last.
 *
 * A search has one [startedAt] identity for its whole life, numbers that only ever move
 * forward, and a [step] that a late message can never drag back to an earlier step.
 */
@Serializable
data class SearchSessionState(
    val startedAt: Long,
    val percent: Int = -1,
    val step: Int = 1,
    val stepLabel: String = "",
    val matched: Int = 0,
    val scanned: Int = 0,
    val map: Int = 0,
    val web: Int = 0,
    val crawled: Int = 0,
    val running: Boolean = true,
) {
    /** The 0..1 value the progress bar shows, or null when a step is indeterminate. */
    val fraction: Float? get() = if (percent < 0) null else percent.coerceAtMost(100) / 100f

    /**
     * Advance toward [incoming] without ever going backwards.
     *
     * Every number is ratcheted ([maxOf]), so reordered or skipped messages can only EXPAND
     * what is shown. The one exception is [matched]: it describes what is on screen right
     * now, so it is taken as-is and may fall when the list is rebuilt. Everything else only
     * ever moves forward.
     */
    fun advance(incoming: SearchSessionState): SearchSessionState {
        // A message from a DIFFERENT search replaces this one outright.
        if (incoming.startedAt != startedAt) return incoming
        // Because step and percent both ratchet, a late message from an earlier step, or an
        // indeterminate -1 percent, cannot pull the bar back once a later step or a real figure
        // has been seen.
        val newStep = maxOf(step, incoming.step)
        // startedAt is kept by copy, and scanned is lifted to at least the incoming matched, so
        // after advance it is never below matched.
        return copy(
            percent = maxOf(percent, incoming.percent),
            step = newStep,
            // The label belongs WITH its step: only let it through if it is from this
            // step or later and not blank.
            stepLabel = if (incoming.step >= step && incoming.stepLabel.isNotBlank()) {
                // The test compares against the old step, so a label from the same step replaces
                // the current one.
                incoming.stepLabel
            } else {
                stepLabel
            },
            matched = incoming.matched,
            scanned = maxOf(scanned, maxOf(incoming.scanned, incoming.matched)),
            map = maxOf(map, incoming.map),
            web = maxOf(web, incoming.web),
            crawled = maxOf(crawled, incoming.crawled),
            running = incoming.running,
        )
    }

    /** A search that has ended can still show the final tally it earned. */
    fun finished(percent: Int? = null): SearchSessionState =
        copy(percent = if (percent != null) maxOf(this.percent, percent) else this.percent, running = false)
}
