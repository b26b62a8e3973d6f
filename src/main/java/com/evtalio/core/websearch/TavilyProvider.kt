/*
 * Sends a query to Tavily as a JSON POST with bearer auth and turns the "results" array into
 * WebHit values. ProviderHttp executes the request and parseObject reads the reply; testKey checks
 * the key through a real search.
 */
package com.evtalio.core.websearch

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Tavily web search. POST {baseUrl}/search, Bearer auth. */
class TavilyProvider(
    private val apiKey: String,
    private val http: OkHttpClient = ProviderHttp.defaultClient(),
    private val baseUrl: String = "https://api.tavily.com",
) : SearchProvider {
    override val id = ProviderId.TAVILY

    override suspend fun search(query: String, limit: Int): List<WebHit> {
        val body = buildJsonObject {
            put("query", query); put("max_results", limit); put("search_depth", "basic")
        }
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/search")
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .build()
        val root = parseObject(id, ProviderHttp.execute(http, request, id, apiKey))
        // A missing "results" array gives an empty list, and entries without a url are dropped.
        return root["results"]?.jsonArray?.mapNotNull { el ->
            val o = el.jsonObject
            val url = o.str("url") ?: return@mapNotNull null
            // A missing title or content becomes empty, and content keeps only its first 300
            // characters.
            WebHit(o.str("title") ?: "", url, (o.str("content") ?: "").take(300))
        } ?: emptyList()
    }

    /**
     * Runs a one-result "test" search.
     */
    override suspend fun testKey(): KeyTestResult = ProviderHttp.runTest(id) { search("test", 1) }
}
