package com.evtalio.core.websearch

/** A fetched web page: its URL and HTML body. */
data class FetchedPage(val url: String, val html: String)
