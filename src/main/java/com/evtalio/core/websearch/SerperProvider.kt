/*
 * Queries the search API by POSTing a JSON body with the query, result count, region and optional
 * page number, sending the key in a header. Each searchPage call makes one request through
 * ProviderHttp.execute, parses the reply and turns each organic entry that has a link into a
 * WebHit. Both search and testKey go through searchPage with page 1. forCountry returns a new
 * instance with the new region and leaves this one unchanged.
 */
package com.evtalio.core.websearch

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// -----------------------------------------------------------------------------------
//  SERPER — Google Search API.
//  POST <baseUrl>/search  (header  X-API-KEY: <key>)
// -----------------------------------------------------------------------------------

class SerperProvider(
    private val apiKey: String,
    private val http: OkHttpClient = ProviderHttp.defaultClient(),
    private val baseUrl: String = "https://google.serper.dev",
    private val country: String = "pk",     // Serper `gl` — region-biases results
) : SearchProvider {
    override val id = ProviderId.SERPER
    /** Serper supports region-biasing via `gl`, so a country finds that region's own listings. */
    override fun forCountry(code: String?): SearchProvider =
        if (code.isNullOrBlank()) this else SerperProvider(apiKey, http, baseUrl, country = code.trim().lowercase())

    // Serper honours `page`, so one engine query can be widened across several result pages.
    override val maxPages = 3

    /**
     * This is the deepest page callers may ask for, above maxPages. searchPage does not check it
     * and sends whatever page it is given.
     */
    override val maxPageIndex = 10

    override suspend fun search(query: String, limit: Int) = searchPage(query, limit, 1)

    override suspend fun searchPage(query: String, limit: Int, page: Int): List<WebHit> {
        val body = buildJsonObject {
            put("q", query)
            put("num", limit)
            put("gl", country)
            // Page 1 leaves the field out, so search and explicit page-1 calls send the same body.
            if (page > 1) put("page", page)
        }
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/search")
            .header("X-API-KEY", apiKey)
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .build()
        val raw = ProviderHttp.execute(http, req, id, apiKey)
        // A reply with no organic array gives an empty list, not an error. A body that is not a
        // JSON object throws BAD_RESPONSE from parseObject.
        val organic = parseObject(id, raw)["organic"]?.jsonArray ?: return emptyList()
        return organic.mapNotNull {
            val o = it.jsonObject
            // Entries without a link are dropped. A missing title or snippet becomes an empty
            // string, so an entry with only link and title gets snippet "".
            val link = o.str("link") ?: return@mapNotNull null
            WebHit(title = o.str("title") ?: "", url = link, snippet = o.str("snippet") ?: "")
        }
    }

    /**
     * Checks the key with a single-result query for "test", run through ProviderHttp.runTest.
     */
    override suspend fun testKey() = ProviderHttp.runTest(id) { search("test", 1) }
}
