/*
 * Fetches a page's HTML through the Firecrawl v2 scrape API after the URL passes SsrfGuard. fetch
 * runs the URL check, then scrape, which posts a JSON request through ProviderHttp.execute and
 * reads data.html from the reply. testKey runs the same scrape on a fixed page inside
 * ProviderHttp.runTest.
 */
package com.evtalio.core.websearch

import com.evtalio.core.crawler.SsrfGuard
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Firecrawl 기반 페이지 추출 — v2 scrape 엔드포인트에 `formats:["html"]`로 요청한다.
 */
class FirecrawlFetcher(
    private val apiKey: String,
    private val http: OkHttpClient = ProviderHttp.defaultClient(),
    private val baseUrl: String = "https://api.firecrawl.dev",
) : PageFetcher {

    /**
     * ProviderException and cancellation pass through so provider errors reach the caller; any
     * other failure, including a rejection at the URL check, yields null.
     */
    override suspend fun fetch(url: String): FetchedPage? {
        return try {
            SsrfGuard.assertPublicHttpUrl(url)
            // A reply without data.html makes scrape return null, so fetch returns null without
            // building a page.
            val html = scrape(url) ?: return null
            FetchedPage(url, html)
        } catch (e: ProviderException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /** 키 검증 — 예시 페이지 한 건을 추출해 본다. */
    suspend fun testKey(): KeyTestResult = ProviderHttp.runTest(ProviderId.FIRECRAWL) {
        scrape("https://example.com")
    }

    private suspend fun scrape(url: String): String? {
        val body = buildJsonObject {
            put("url", url)
            put("formats", buildJsonArray { add(JsonPrimitive("html")) })
            put("timeout", 20000)
        }
        // trimEnd drops any trailing slash on baseUrl, so the path never gets a double slash.
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/v2/scrape")
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .build()
        val raw = ProviderHttp.execute(http, req, ProviderId.FIRECRAWL, apiKey)
        return try {
            // A missing data or html key, or a JSON null html, gives null. A non-object data, or a
            // body that is not JSON, throws.
            JSON.parseToJsonElement(raw).jsonObject["data"]?.jsonObject?.get("html")?.jsonPrimitive?.contentOrNull
        } catch (e: Exception) {
            // Parse failures are rethrown as ProviderException, so fetch passes them to its caller
            // instead of returning null.
            throw ProviderException(ProviderId.FIRECRAWL, ErrorKind.BAD_RESPONSE, "Firecrawl: unreadable response")
        }
    }
}
