/*
 * Fetches a site's robots.txt and reduces it to a list of Disallow prefixes, which allowed then
 * checks paths against. fetch builds the robots URL from the base URL's scheme and authority and
 * passes it through SsrfGuard before requesting it. A successful body goes to parse, while a
 * failed response or any non-cancellation exception yields empty rules.
 */
package com.evtalio.core.crawler

import com.evtalio.core.http.executeCancellable
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.CancellationException

/**
 * Lightweight robots.txt reader.
 * Only honors `Disallow` under `User-agent: *` or our UA.
 */
class RobotsTxt(
    private val http: OkHttpClient,
    private val userAgent: String = "EvtaLioAI",
) {
    data class Rules(val disallows: List<String>)

    suspend fun fetch(baseUrl: String): Rules {
        val uri = java.net.URI(baseUrl)
        /**
         * Only scheme and authority are kept, so the base URL's path and query are dropped and its
         * port stays.
         */
        val robots = "${uri.scheme}://${uri.authority}/robots.txt"
        return try {
            SsrfGuard.assertPublicHttpUrl(robots)
            val req = Request.Builder().url(robots).header("User-Agent", userAgent).get().build()
            http.newCall(req).executeCancellable { resp ->
                if (!resp.isSuccessful) return@executeCancellable Rules(emptyList())
                parse(resp.body?.string().orEmpty())
            }
        } catch (e: CancellationException) {
            // Rethrown first so that coroutine cancellation is not swallowed by the catch-all
            // below.
            throw e
        } catch (e: Exception) {
            Rules(emptyList()) // robots.txt unavailable == no restrictions
        }
    }

    fun allowed(rules: Rules, path: String): Boolean {
        val p = if (path.startsWith("/")) path else "/$path"
        // An empty rule restricts nothing and "/" blocks everything; other rules are plain prefix
        // matches without wildcards, so "/private" also blocks "/private2".
        return rules.disallows.none { rule ->
            rule.isNotEmpty() && (rule == "/" || p.startsWith(rule))
        }
    }

    fun parse(body: String): Rules {
        val disallows = mutableListOf<String>()
        var applies = false
        var afterAgent = false
        body.lineSequence().forEach { raw ->
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) return@forEach
            // Keys match case-insensitively, but values come from the original line, so path case
            // is kept.
            val lower = line.lowercase()
            when {
                lower.startsWith("user-agent:") -> {
                    val ua = line.substringAfter(':').trim()
                    // Consecutive User-agent lines form one group and share the Disallow lines after
                    // them; a User-agent line after a rule starts a new group.
                    applies = (afterAgent && applies) || ua == "*" || ua.equals(userAgent, ignoreCase = true)
                }
                applies && lower.startsWith("disallow:") -> {
                    disallows.add(line.substringAfter(':').trim())
                }
            }
            // Given "User-agent: *", "Disallow: /a", "User-agent: Foo", the Foo line follows a
            // rule, so applies resets to false and Foo's Disallow lines are skipped.
            afterAgent = lower.startsWith("user-agent:")
        }
        return Rules(disallows)
    }
}
