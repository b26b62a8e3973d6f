package com.evtalio.core.websearch

/**
 * Every discovery provider, with its stable wire name and the UI label.
 */
enum class ProviderId(val wire: String, val label: String) {
    SERPER("serper", "Serper"),
    TAVILY("tavily", "Tavily"),
    BRAVE("brave", "Brave Search"),
    PLACES("places", "Google Places"),
    FIRECRAWL("firecrawl", "Firecrawl");

    /** True for the search providers. */
    val isSearch: Boolean get() = this == SERPER || this == TAVILY || this == BRAVE

    companion object {
        /**
         * Input is trimmed and matched case-insensitively, e.g. " Brave " gives BRAVE. Null or
         * unknown names give null.
         */
        fun fromWire(value: String?): ProviderId? {
            val key = value?.trim()
            return entries.firstOrNull { it.wire.equals(key, ignoreCase = true) }
        }
    }
}
