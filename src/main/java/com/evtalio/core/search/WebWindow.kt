package com.evtalio.core.search

/** A web results page to fetch: its start offset and the query modifier. */
data class WebWindow(val pageStart: Int, val modifier: String)
