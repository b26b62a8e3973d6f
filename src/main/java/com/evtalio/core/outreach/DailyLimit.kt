package com.evtalio.core.outreach

/**
 * How many cold emails to send in a day.
 */
enum class DailyLimit(
    val perDay: Int,
    val label: String,
) {
    SAFE(30, "Safe"),
    STANDARD(60, "Standard"),
    HIGH(90, "High Volume"),
    ;

    companion object {
        /** The value used when no entry matches. */
        val DEFAULT: DailyLimit = SAFE

        /**
         * Any perDay that matches no entry, such as 45 or 0, falls back to SAFE.
         */
        fun of(perDay: Int): DailyLimit = entries.firstOrNull { it.perDay == perDay } ?: DEFAULT
    }
}
