package com.evtalio.core.crawler

import com.evtalio.core.http.ResilientDns
import com.evtalio.core.http.executeCancellable
import com.evtalio.core.model.ContactHints
import com.evtalio.core.normalize.ContactRanker
import com.evtalio.core.normalize.Socials
import com.evtalio.core.websearch.ContactExtractor
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import org.jsoup.Jsoup
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Bounded, robots-respecting same-domain crawler. Discovers emails, phones and
 * social links. Limits: [maxPages] pages per site, a per-domain delay between
 * requests and at most [maxBytes] per response.
 */
class WebsiteCrawler(
    http: OkHttpClient = defaultClient(),
    private val maxPages: Int = 5,
    private val perDomainDelayMs: Long = 2_000,
    private val maxBytes: Long = 1_048_576
) {
    // A redirect to a non-public host is refused before its request is sent.
    private val http = http.newBuilder().addNetworkInterceptor(SsrfGuard.eachHop).build()
    private val robots = RobotsTxt(this.http)
    private val lastHit = ConcurrentHashMap<String, Long>()
    /** Cached robots.txt rules keyed by scheme://authority so fetchPage doesn't refetch per page. */
    private val robotsByOrigin = ConcurrentHashMap<String, RobotsTxt.Rules>()

    /** Crawl [website] (and same-domain contact/listing pages) for contact hints. */
    suspend fun crawlContacts(website: String, region: String = "PK"): ContactHints {
        val start = normalizeWebsite(website) ?: return ContactHints()
        // Refuse a non-public host before any request is made.
        SsrfGuard.assertPublicHttpUrl(start)
        val startUri = URI(start)
        val domain = startUri.host.lowercase()
        val rules = robots.fetch(start)

        val queue = ArrayDeque<String>().apply { add(start) }
        val seen = LinkedHashSet<String>()
        val emailPages = LinkedHashMap<String, String>()   // email -> page url
        val phonePages = LinkedHashMap<String, String>()
        var socials = Socials()
        var pages = 0

        while (queue.isNotEmpty() && pages < maxPages) {
            val url = queue.removeFirst()
            // The queue can hold duplicates, so they are skipped here. A disallowed or failed URL
            // still stays in seen and counts toward the cap.
            if (!seen.add(url)) continue
            val path = URI(url).path.ifBlank { "/" }
            if (!robots.allowed(rules, path)) continue

            throttle(domain)
            val html = fetchLimited(url) ?: continue
            // Only successful fetches count toward maxPages.
            pages++

            val doc = Jsoup.parse(html, url)
            val c = ContactExtractor.parse(html, url, region)
            // putIfAbsent keeps the first page an address was seen on, which becomes its source
            // URL.
            c.emails.forEach { emailPages.putIfAbsent(it, url) }
            c.phones.forEach { phonePages.putIfAbsent(it, url) }
            socials = socials.orElse(c.socials)

            // Enqueue same-host contact/listing links (bounded).
            doc.select("a[href]").forEach { a ->
                val href = a.attr("abs:href").substringBefore("#").trim()
                if (href.isBlank()) return@forEach
                val abs = try {
                    URI(href)
                } catch (_: Exception) {
                    return@forEach
                }
                if (abs.host?.equals(domain, ignoreCase = true) != true) return@forEach
                val lower = href.lowercase()
                val looksContact = listOf("contact", "about", "impressum", "support")
                    .any { lower.contains(it) }
                // Contact-like links always qualify, while other links qualify only while fewer
                // than 2 pages have been fetched. The seen+queue cap bounds tracked URLs, e.g. 10
                // when maxPages is 5.
                if ((looksContact || pages < 2) && seen.size + queue.size < maxPages * 2) {
                    queue.add(href)
                }
            }
        }

        val ranked = ContactRanker.rankEmails(emailPages.keys.toList(), start)
        return ContactHints(
            emails = ranked,
            phones = phonePages.keys.toList(),
            emailSource = ranked.firstOrNull()?.let { emailPages[it] },
            phoneSource = phonePages.keys.firstOrNull()?.let { phonePages[it] },
            socials = socials
        )
    }

    /** Single-page fetch that honors robots.txt; returns null on any failure. */
    suspend fun fetchPage(url: String): String? {
        val abs = normalizeWebsite(url) ?: return null
        return try {
            SsrfGuard.assertPublicHttpUrl(abs)
            val uri = URI(abs)
            // Honor robots.txt, caching the rules per origin.
            val origin = "${uri.scheme}://${uri.authority}"
            // This cache is only used here, since crawlContacts fetches rules once per crawl.
            val rules = robotsByOrigin.getOrPut(origin) { robots.fetch(abs) }
            val path = uri.path.ifBlank { "/" }
            if (!robots.allowed(rules, path)) return null
            val host = uri.host.lowercase()
            throttle(host)
            fetchLimited(abs)
        } catch (ce: CancellationException) {
            // Rethrown so coroutine cancellation isn't swallowed by the generic catch below.
            throw ce
        } catch (_: Exception) {
            null
        }
    }

    private suspend fun throttle(domain: String) {
        val now = System.currentTimeMillis()
        val prev = lastHit[domain] ?: 0L
        // With a 2000 ms delay and a last hit 500 ms ago, this waits 1500 ms. A host with no prior
        // hit gets a negative wait and no delay.
        val wait = perDomainDelayMs - (now - prev)
        if (wait > 0) delay(wait)
        // Stamped after the delay, so the next request measures from when this one was allowed.
        lastHit[domain] = System.currentTimeMillis()
    }

    private suspend fun fetchLimited(url: String): String? {
        return try {
            // Refuse a non-public target before sending the request.
            SsrfGuard.assertPublicHttpUrl(url)
            val req = Request.Builder().url(url).header("User-Agent", "EvtaLioAI/1.0").get().build()
            val call = http.newCall(req)
            call.executeCancellable { resp ->
                if (!resp.isSuccessful) return@executeCancellable null
                // Validate the final resolved URL (after redirects) too.
                SsrfGuard.assertPublicHttpUrl(resp.request.url.toString())
                val source = resp.body?.source() ?: return@executeCancellable null
                // Stream with a hard byte budget: a response larger than [maxBytes]
                // is dropped instead of being read fully into memory.
                val out = Buffer()
                var total = 0L
                while (!source.exhausted()) {
                    val read = source.read(out, 8192L)
                    if (read == -1L) break
                    total += read
                    // A body of exactly maxBytes is kept. Reads are 8192-byte chunks, so the
                    // buffer can briefly exceed the budget by one chunk.
                    if (total > maxBytes) {
                        out.clear()
                        return@executeCancellable null
                    }
                }
                out.readUtf8()
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .dns(ResilientDns.shared)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()

        /** Ensure a website string is a parseable http(s) URL with a host, else null. */
        fun normalizeWebsite(raw: String): String? {
            val t = raw.trim()
            if (t.isEmpty()) return null
            val withScheme = if (t.startsWith("http://") || t.startsWith("https://")) t else "https://$t"
            return try {
                val uri = URI(withScheme)
                if (uri.host.isNullOrBlank()) null else withScheme
            } catch (_: Exception) {
                null
            }
        }
    }
}
