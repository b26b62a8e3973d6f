package com.evtalio.app.work

/**
 * Pure formatting for the search-progress notification.
 */
object SearchNotificationText {

    /** Live counters text; the scanned count is never shown below the matched count. */
    fun discoveringTitle(matched: Int, scanned: Int): String =
        "Discovering prospects… $matched matched (${maxOf(scanned, matched)} scanned)"

    /**
     * Ongoing version of [discoveringTitle]. A non-null fraction appends a percentage;
     * `null` gives exactly the plain discovering string.
     */
    fun ongoingTitle(matched: Int, scanned: Int, fraction: Float?): String {
        val base = discoveringTitle(matched, scanned)
        // E.g. matched 3, scanned 10, fraction 0.5 gives "Discovering prospects… 3 matched (10
        // scanned) · 50%".
        return if (fraction != null) "$base · ${percent(fraction)}%" else base
    }

    /**
     * Out-of-range fractions are clamped. toInt truncates, so 0.456 gives 45 and 0.999 gives 99;
     * 100 appears only at 1.0.
     */
    fun percent(fraction: Float): Int =
        (fraction.coerceIn(0f, 1f) * 100).toInt()

    /** Terminal notification title for a completed search (singular/plural right). */
    fun doneTitle(saved: Int): String =
        "Search Complete · $saved ${if (saved == 1) "prospect" else "prospects"} saved"

    /** "Monitor · niche in city: N new prospect(s)" */
    fun monitorTitle(niche: String, city: String, added: Int): String =
        "Monitor · $niche in $city: $added new " + if (added == 1) "prospect" else "prospects"
}
