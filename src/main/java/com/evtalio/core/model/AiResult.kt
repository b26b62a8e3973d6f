package com.evtalio.core.model

/** A text result together with any niche tags the AI suggested. */
data class AiResult(
    val text: String,
    val suggestedTags: List<NicheTag> = emptyList(),
)
