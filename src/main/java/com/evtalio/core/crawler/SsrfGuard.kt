/*
 * Rejects a URL unless it is http or https, names a host other than localhost, and resolves only
 * to addresses that isBlocked accepts. Failures throw IllegalArgumentException from require, or
 * IllegalStateException from error. eachHop runs the same check on each request inside an OkHttp
 * interceptor before proceeding.
 */
package com.evtalio.core.crawler

import com.evtalio.core.http.ResilientDns
import okhttp3.Interceptor
import java.net.InetAddress
import java.net.URI

/**
 * SSRF defense: rejects non-http(s) URLs, localhost, and hosts that resolve to
 * any-local, loopback, link-local, site-local, multicast, IPv6 unique-local, or carrier-grade NAT.
 */
object SsrfGuard {

    fun assertPublicHttpUrl(url: String) {
        val parsed = URI(url)
        val scheme = parsed.scheme?.lowercase()
        require(scheme == "http" || scheme == "https") { "Only http/https allowed: $url" }
        val host = parsed.host ?: error("Missing host: $url")
        require(!host.equals("localhost", ignoreCase = true)) { "Localhost blocked: $url" }
        val addrs = try {
            // A lookup failure is rethrown as IllegalStateException carrying the host and the
            // original message.
            ResilientDns.shared.lookup(host)
        } catch (e: Exception) {
            error("DNS resolution failed for $host: ${e.message}")
        }
        require(addrs.isNotEmpty()) { "No DNS for $host" }
        // A single blocked address rejects the host, even if its other addresses are public.
        for (a in addrs) {
            if (isBlocked(a)) {
                throw IllegalArgumentException("Private/link-local IP blocked for $host (${a.hostAddress})")
            }
        }
    }

    /** Checks every hop of a call, redirects included, before its request is written. */
    val eachHop = Interceptor { chain ->
        assertPublicHttpUrl(chain.request().url.toString())
        chain.proceed(chain.request())
    }

    fun isBlocked(a: InetAddress): Boolean =
        a.isAnyLocalAddress ||
            a.isLoopbackAddress ||
            a.isLinkLocalAddress ||
            a.isSiteLocalAddress ||
            a.isMulticastAddress ||
            isUniqueLocalIpv6(a) ||
            isCarrierGradeNat(a)

    private fun isUniqueLocalIpv6(addr: InetAddress): Boolean {
        val b = addr.address
        // Covers fc00::/7: masking with 0xFE clears the low bit, so 0xFC and 0xFD both match.
        return b.size == 16 && (b[0].toInt() and 0xFE) == 0xFC
    }

    private fun isCarrierGradeNat(addr: InetAddress): Boolean {
        val b = addr.address
        if (b.size != 4) return false
        return (b[0].toInt() and 0xFF) == 100 && (b[1].toInt() and 0xFF) in 64..127
    }
}
