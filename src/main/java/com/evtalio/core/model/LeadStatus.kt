package com.evtalio.core.model

/**
 * Workflow state of a lead. The wire form is the lowercase constant name.
 */
enum class LeadStatus {
    /**
     * Renaming a constant changes its wire string; old strings then parse as NEW.
     */
    NEW, CONTACTED, REPLIED, REJECTED;

    /**
     * Kotlin's lowercase() ignores device locale, so wire strings stay stable.
     */
    fun wire(): String = name.lowercase()

    companion object {
        // Case-insensitive lookup; unknown values fall back to NEW.
        fun fromWire(value: String): LeadStatus =
            entries.firstOrNull { it.wire() == value.lowercase() } ?: NEW
    }
}
