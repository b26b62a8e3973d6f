package com.evtalio.core.websearch

/** A search hit accepted for scraping: one per registrable domain. */
data class WebCandidate(
    val url: String,          // trimmed search-result URL
    val domain: String,       // registrable domain (eTLD+1)
    val title: String,
    val snippet: String,
    val query: String,        // query that produced it
    val provider: ProviderId,
)
