package com.evtalio.app.data

import com.evtalio.core.search.LeadLimit

data class SearchOutcome(
    val total: Int,
    val osmNew: Int = 0,
    val webNew: Int = 0,
    val placesNew: Int = 0,
    val merged: Int = 0,
    val warnings: List<String> = emptyList(),
    val skippedSeen: Int = 0,
    /** Fetched places skipped as outside the category. */
    val rejectedUnrelated: Int = 0,
    /** Whether the previously saved skip count is reported. */
    val excludedSeen: Boolean = false,
    /** Chosen target; only a positive value is reported as reached. */
    val limit: Int = 0,
    val limitReached: Boolean = false,
    /** Non-null reason when the map source was unavailable. */
    val mapUnavailable: String? = null
) {
    /**
     * Merged and skipped places are not counted as new.
     */
    val newTotal: Int get() = osmNew + webNew + placesNew

    /** One summary line: new counts per source plus skipped places. */
    fun summaryLine(): String = buildString {
        append("$newTotal new")
        // A non-positive limit means no target, so the reached flag is not shown.
        if (limit > 0 && limitReached) append(" · target of ${LeadLimit.label(limit)} reached")
        // When the flag is set, the count is shown even if it is zero.
        if (excludedSeen) append(" · $skippedSeen previously saved skipped")
        if (rejectedUnrelated > 0) {
            append(" · $rejectedUnrelated outside the category skipped")
        }
        // The web count includes places. With osmNew 3, webNew 2 and placesNew 1 the line reads "6
        // new · Web: 3 · Map: 3".
        append(" · Web: ${webNew + placesNew} · Map: ")
        append(
            if (mapUnavailable != null) {
                "unavailable ($mapUnavailable)"
            } else {
                osmNew.toString()
            }
        )
        // This part is left out when nothing was merged.
        if (merged > 0) append(" · $merged merged")
    }
}
