package com.evtalio.core.websearch

/** One raw web search hit. */
data class WebHit(
    val title: String,
    val url: String,
    val snippet: String = "",
)
