package com.evtalio.core.websearch

/**
 * Snapshot of web-search settings: which provider is active (+ optional
 * fallback), the per-provider keys, and the Places / Firecrawl add-ons.
 */
data class WebSearchConfig(
    /** The user's search-mode provider choice. */
    val activeProvider: ProviderId? = null,
    /** Optional second provider. */
    val fallbackProvider: ProviderId? = null,
    val keys: Map<ProviderId, String> = emptyMap(),
    /** Places (New) verification add-on — used only if its key is present. */
    val usePlaces: Boolean = false,
    /** Firecrawl fetch-fallback add-on. */
    val useFirecrawl: Boolean = false,
    /** Optional per-provider endpoint overrides. */
    val baseUrls: Map<ProviderId, String> = emptyMap(),
) {
    /**
     * Blank keys count as missing, so every check below treats them like no key.
     */
    fun keyFor(id: ProviderId): String? = keys[id]?.takeIf { it.isNotBlank() }

    /**
     * Only an active or fallback provider that isSearch and has a non-blank key counts.
     */
    val hasSearchProvider: Boolean
        get() = listOfNotNull(activeProvider, fallbackProvider)
            .any { it.isSearch && keyFor(it) != null }

    val hasPlaces: Boolean get() = usePlaces && keyFor(ProviderId.PLACES) != null
}
