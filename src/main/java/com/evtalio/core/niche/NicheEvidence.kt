package com.evtalio.core.niche

/**
 * Evidence about one candidate checked against the niche: its name, the
 * [strong] terms, and the search [snippet], [url] and fetched [pageText].
 */
data class NicheEvidence(
    val name: String = "",
    val strong: List<String> = emptyList(),
    val snippet: String = "",
    val url: String = "",
    val pageText: String = "",
)
