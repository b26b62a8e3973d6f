package com.evtalio.core.model

/** Why a candidate website did or didn't keep the lead. */
enum class WebsiteStatus {
    LISTED,
    NOT_LISTED,
    UNREACHABLE,
    SOCIAL_ONLY;

    /** Lower-case wire string for this status. */
    fun wire(): String = when (this) {
        LISTED -> "listed"
        NOT_LISTED -> "not_listed"
        UNREACHABLE -> "unreachable"
        SOCIAL_ONLY -> "social_only"
    }

    companion object {
        /**
         * Case-insensitive reverse of wire(); any unrecognised or blank value falls back to
         * NOT_LISTED instead of throwing.
         */
        fun fromWire(value: String): WebsiteStatus = when (value.lowercase()) {
            "listed" -> LISTED
            "unreachable" -> UNREACHABLE
            "social_only" -> SOCIAL_ONLY
            else -> NOT_LISTED
        }
    }
}
