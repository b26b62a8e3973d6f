/*
 * Covers the parsing and matching of robots.txt and the guard that refuses private or local
 * targets. parse keeps Disallow values only from groups for * or for the program's own agent, and
 * allowed matches those values case-sensitively as path prefixes.
 */
package com.evtalio.core.crawler

import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RobotsTxtTest {

    /**
     * parse and allowed need no network, so the client is only a constructor argument here.
     */
    private val robots = RobotsTxt(OkHttpClient())

    @Test
    fun onlyDisallowsUnderStarOrOurAgentCountAsPrefixes() {
        val rules = robots.parse(
            """
            User-agent: Googlebot
            Disallow: /google-only
            User-agent: *
            Disallow: /private   # comment
            Disallow:
            User-agent: evtalioai
            Disallow: /Admin
            """.trimIndent(),
        )
        // The empty Disallow is kept in the list but blocks nothing, because /admin stays allowed.
        assertEquals(listOf("/private", "", "/Admin"), rules.disallows)
        assertFalse(robots.allowed(rules, "/private/x"))
        assertFalse(robots.allowed(rules, "privately"))
        assertFalse(robots.allowed(rules, "/Admin"))
        assertTrue(robots.allowed(rules, "/admin"))
        assertTrue(robots.allowed(rules, "/google-only"))
        // Disallow: / blocks every path.
        assertFalse(robots.allowed(robots.parse("User-agent: *\nDisallow: /"), "/contact"))
        // Consecutive agents share the rules after them.
        assertEquals(listOf("/shared"), robots.parse("User-agent: *\nUser-agent: Googlebot\nDisallow: /shared").disallows)
    }

    @Test
    fun privateAndLocalTargetsAreRefused() {
        // Loopback, private, link-local, carrier-grade NAT, IPv6 loopback and unique-local
        // addresses are refused, while an address from a documentation range passes.
        listOf("127.0.0.1", "10.1.2.3", "172.16.0.1", "192.168.1.1", "169.254.1.1", "100.64.0.1", "::1", "fd00::1")
            .forEach { assertTrue(it, SsrfGuard.isBlocked(InetAddress.getByName(it))) }
        assertFalse(SsrfGuard.isBlocked(InetAddress.getByName("198.51.100.7")))
        // Only http and https pass, even when the host is public.
        assertThrows(IllegalArgumentException::class.java) { SsrfGuard.assertPublicHttpUrl("ftp://198.51.100.7/") }
        assertThrows(IllegalArgumentException::class.java) {
            // The host is compared regardless of case, so an upper-case localhost makes
            // crawlContacts throw instead of returning empty hints.
            runBlocking { WebsiteCrawler().crawlContacts("http://LOCALHOST:8080/") }
        }
    }
}
