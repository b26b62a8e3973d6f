package com.evtalio.core.model

/**
 * The fixed set of assists the AI can do for the user. Each task carries only the
 * listed business fields.
 */
sealed class AiTask {
    data class TagSuggestion(val niche: String) : AiTask()
    data class Pitch(
        val businessName: String, val category: String, val city: String,
    ) : AiTask()

    /**
     * Carries the current opening and offer as well as the same business fields that Pitch uses.
     */
    data class RewriteOpening(
        val opening: String, val offer: String, val businessName: String,
        val category: String, val city: String,
    ) : AiTask()

    data class QueryPlan(val niche: String, val city: String) : AiTask()
}
