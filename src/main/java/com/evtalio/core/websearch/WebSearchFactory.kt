/*
 * Turns a WebSearchConfig into a working WebSearchBranch and checks single keys on demand. Each
 * provider id is paired with its non-blank key from keyFor, built into a client through the per-id
 * constructors, and handed to the branch along with a fetch chain and a QueryPlanner. A configured
 * base URL replaces the client's default endpoint; without one, the constructor's own default is
 * used.
 */
package com.evtalio.core.websearch

import com.evtalio.core.ai.AiProvider
import com.evtalio.core.crawler.WebsiteCrawler
import okhttp3.OkHttpClient

object WebSearchFactory {

    /**
     * Maps only SERPER, TAVILY and BRAVE to clients; any other id, such as PLACES or FIRECRAWL,
     * gives null.
     */
    fun searchProvider(id: ProviderId, key: String, http: OkHttpClient, baseUrl: String? = null): SearchProvider? =
        when (id) {
            ProviderId.SERPER -> baseUrl?.let { SerperProvider(key, http, it) } ?: SerperProvider(key, http)
            ProviderId.TAVILY -> baseUrl?.let { TavilyProvider(key, http, it) } ?: TavilyProvider(key, http)
            ProviderId.BRAVE -> baseUrl?.let { BraveProvider(key, http, it) } ?: BraveProvider(key, http)
            else -> null
        }

    /**
     * Builds a ready [WebSearchBranch], or null when neither a keyed search
     * provider nor Places is usable. Places is attached only when enabled and
     * its key is present; with Firecrawl enabled and keyed, fetches go through
     * Firecrawl with Own Page as the fallback, otherwise Own Page alone.
     */
    fun createBranch(
        config: WebSearchConfig,
        ai: AiProvider?,
        crawler: WebsiteCrawler,
        http: OkHttpClient = ProviderHttp.defaultClient()
    ): WebSearchBranch? {
        // distinct keeps one client when active and fallback name the same id, and order is kept,
        // so the active provider comes first; ids whose key is blank or whose id has no search
        // client are dropped.
        val providers = listOfNotNull(config.activeProvider, config.fallbackProvider)
            .distinct()
            .mapNotNull { id -> config.keyFor(id)?.let { key -> searchProvider(id, key, http, config.baseUrls[id]) } }
        val places = config.keyFor(ProviderId.PLACES)
            ?.takeIf { config.usePlaces }
            ?.let { key -> config.baseUrls[ProviderId.PLACES]?.let { PlacesClient(key, http, it) } ?: PlacesClient(key, http) }
        // Either source alone is enough: with no search keys but Places enabled and keyed, a
        // branch is still built.
        if (providers.isEmpty() && places == null) return null

        val own = OwnPageFetcher(crawler)
        val fetcher = config.keyFor(ProviderId.FIRECRAWL)
            ?.takeIf { config.useFirecrawl }
            ?.let { key ->
                val fc = config.baseUrls[ProviderId.FIRECRAWL]?.let { FirecrawlFetcher(key, http, it) }
                    ?: FirecrawlFetcher(key, http)
                ResilientFetcher(fc, own)
            }
            ?: own

        return WebSearchBranch(
            providers,
            places,
            fetcher,
            QueryPlanner(ai)
        )
    }

    /** Key test hook for SEARCH / PLACES / FIRECRAWL providers alike. */
    suspend fun testKey(
        id: ProviderId,
        key: String,
        http: OkHttpClient = ProviderHttp.defaultClient(),
        baseUrl: String? = null
    ): KeyTestResult {
        // A blank key fails as AUTH before any client or network call is made.
        if (key.isBlank()) return KeyTestResult(false, ErrorKind.AUTH, "No key saved")
        return when (id) {
            ProviderId.PLACES -> baseUrl?.let { PlacesClient(key, http, it) }?.testKey() ?: PlacesClient(key, http).testKey()
            ProviderId.FIRECRAWL ->
                baseUrl?.let { FirecrawlFetcher(key, http, it) }?.testKey() ?: FirecrawlFetcher(key, http).testKey()
            // searchProvider returns a client for each of these three ids, so requireNotNull does
            // not throw here.
            ProviderId.SERPER, ProviderId.TAVILY, ProviderId.BRAVE ->
                requireNotNull(searchProvider(id, key, http, baseUrl)).testKey()
        }
    }
}
