package com.evtalio.core.websearch

/**
 * Common shape every search backend implements.
 */
interface SearchProvider {
    /**
     * By default a provider ignores country, serves only page 1 through search, and reports one
     * page.
     */
    val id: ProviderId

    /**
     * Pages an engine query can be widened across (>1 ⇒ ask for more than one). Set this when the
     * provider actually honours `page` via [searchPage]; otherwise leave it at 1.
     */
    val maxPages: Int get() = 1

    /**
     * The deepest page index this engine will page to across its [searchPage] calls.
     * Defaults to [maxPages].
     */
    val maxPageIndex: Int get() = maxPages

    /** The same backend pinned to a country (ISO code), where the provider supports region-biasing. */
    fun forCountry(code: String?): SearchProvider = this

    /** Runs a query and returns organic hits (page 1, up to [limit]). Throws [ProviderException] on failure. */
    suspend fun search(query: String, limit: Int): List<WebHit>

    /** Same as [search] but for a 1-based results page; pages past the first are empty unless overridden. */
    suspend fun searchPage(query: String, limit: Int, page: Int): List<WebHit> =
        if (page <= 1) search(query, limit) else emptyList()

    /** Validates the configured token with one cheap call. */
    suspend fun testKey(): KeyTestResult
}
