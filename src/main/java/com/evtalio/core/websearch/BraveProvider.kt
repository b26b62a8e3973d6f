/*
 * Runs a web search against a keyed API and maps each result to a WebHit. search builds the
 * request URL, sends the key in a header, executes it through ProviderHttp and parses the JSON
 * body; forCountry yields a copy bound to another country, and testKey runs a one-result search
 * through ProviderHttp.runTest.
 */
package com.evtalio.core.websearch

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Brave Search API. A keyed provider (`X-Subscription-Token`).
 * `GET /res/v1/web/search?q=…&count=…&country=…`; results live in `web.results[]` as
 * `{ title, url, description }`.
 */
class BraveProvider(
    private val apiKey: String,
    private val http: OkHttpClient = ProviderHttp.defaultClient(),
    private val baseUrl: String = "https://api.search.brave.com",
    private val country: String = "PK",
) : SearchProvider {

    override val id: ProviderId = ProviderId.BRAVE

    /**
     * A blank or null code keeps this instance; otherwise " us" becomes "US".
     */
    override fun forCountry(code: String?): SearchProvider =
        if (code.isNullOrBlank()) this else BraveProvider(apiKey, http, baseUrl, code.trim().uppercase())

    override suspend fun search(query: String, limit: Int): List<WebHit> {
        // count is clamped to 1..20, so a limit of 50 requests 20 and 0 requests 1.
        val url = "${baseUrl.trimEnd('/')}/res/v1/web/search".toHttpUrl().newBuilder()
            .addQueryParameter("q", query)
            .addQueryParameter("count", limit.coerceIn(1, 20).toString())
            .addQueryParameter("country", country)
            .build()
        val request = Request.Builder().url(url)
            .header("X-Subscription-Token", apiKey)
            .header("Accept", "application/json")
            .get()
            .build()
        val body = ProviderHttp.execute(http, request, id, apiKey)
        val root = parseObject(id, body)
        // A body without web.results gives an empty list.
        val results = root["web"]?.jsonObject?.get("results")?.jsonArray ?: return emptyList()
        return results.mapNotNull { el ->
            val obj = el.jsonObject
            // Results without a url are dropped; a missing title or description becomes empty.
            val link = obj.str("url") ?: return@mapNotNull null
            WebHit(
                title = obj.str("title").orEmpty(),
                url = link,
                snippet = obj.str("description").orEmpty(),
            )
        }
    }

    override suspend fun testKey(): KeyTestResult = ProviderHttp.runTest(id) { search("test", 1) }
}
