package com.evtalio.core.http

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * A [Dns] that asks the system resolver first. When that fails to resolve a host, it asks
 * the DNS-over-HTTPS endpoints in turn (A, then AAAA) and caches a non-empty answer for
 * [CACHE_MS]. The default endpoints are addressed by IP, so the fallback needs no working
 * DNS of its own.
 */
class ResilientDns(
    private val system: Dns = Dns.SYSTEM,
    private val dohEndpoints: List<String> = DEFAULT_ENDPOINTS,
    private val dohClient: OkHttpClient = defaultDohClient(),
    private val enabled: Boolean = true,
) : Dns {

    /**
     * Host to (stored-at millis, addresses); only non-empty answers are stored, and expired
     * entries are overwritten, never removed.
     */
    private val cache = ConcurrentHashMap<String, Pair<Long, List<InetAddress>>>()

    // Hosts that resolved through the secure fallback since the last drain.
    private val fallbackHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Only UnknownHostException from the system resolver triggers the fallback; any other
     * exception propagates unchanged.
     */
    override fun lookup(hostname: String): List<InetAddress> = try {
        system.lookup(hostname)
    } catch (failure: UnknownHostException) {
        if (!enabled) throw failure
        val now = System.currentTimeMillis()
        val cached = cache[hostname]
        // An entry is served for CACHE_MS after it was stored: stored at t, it is used until t +
        // 299,999 ms, then queried again.
        val answers = cached?.takeIf { now - it.first < CACHE_MS }?.second
            ?: queryDoh(hostname).also { if (it.isNotEmpty()) cache[hostname] = System.currentTimeMillis() to it }
        if (answers.isNotEmpty()) {
            // Cache hits are recorded too, so every fallback resolution is reported.
            fallbackHosts.add(hostname)
            answers
        } else {
            // The system resolver's exception stays as the cause.
            throw UnknownHostException(
                "${failure.message}; the secure DNS fallback could not resolve it either",
            ).also { it.initCause(failure) }
        }
    }

    /** Returns and clears the hosts that resolved through the secure fallback. */
    fun takeFallbackHosts(): List<String> {
        // Removing only the snapshot keeps hosts added after toList for the next drain.
        val hosts = fallbackHosts.toList().sorted()
        fallbackHosts.removeAll(hosts.toSet())
        return hosts
    }

    private fun queryDoh(hostname: String): List<InetAddress> {
        for (endpoint in dohEndpoints) {
            for (type in listOf("A", "AAAA")) {
                // Any failure counts as no answer so the next query runs; AAAA is asked only when
                // A returned nothing.
                val found = try { ask(endpoint, hostname, type) } catch (e: Exception) { emptyList() }
                if (found.isNotEmpty()) return found
            }
        }
        return emptyList()
    }

    private fun ask(endpoint: String, hostname: String, type: String): List<InetAddress> {
        val url = endpoint.toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("name", hostname)
            ?.addQueryParameter("type", type)
            ?.build()
            ?: return emptyList()
        val request = Request.Builder().url(url).header("Accept", "application/dns-json").get().build()

        dohClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val text = response.body?.string().orEmpty()
            // A reply without an Answer array yields no addresses; malformed JSON throws and is
            // caught in queryDoh.
            val answer = Json.parseToJsonElement(text).jsonObject["Answer"]?.jsonArray ?: return emptyList()
            val wanted = if (type == "A") 1 else 28 // DNS record type: A = 1, AAAA = 28
            return answer.mapNotNull { item ->
                val obj = item.jsonObject
                val data = obj["data"]?.jsonPrimitive?.contentOrNull
                // Records of another type, such as CNAME entries in the Answer, are dropped.
                if (obj["type"]?.jsonPrimitive?.intOrNull != wanted) return@mapNotNull null
                data?.literalOrNull(hostname)
            }
        }
    }

    /** Accepts only IP literals, so building the address never triggers a lookup of its own. */
    private fun String.literalOrNull(hostname: String): InetAddress? {
        // Limiting to hex digits, dots and colons keeps getByName parsing a literal, so a name
        // like "localhost" is rejected.
        if (!all { it.isDigit() || it == '.' || it == ':' || it in 'a'..'f' || it in 'A'..'F' }) return null
        return try {
            // The returned address carries the queried hostname.
            InetAddress.getByAddress(hostname, InetAddress.getByName(this).address)
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        const val CACHE_MS: Long = 5 * 60 * 1000

        /** Cloudflare first, Google second. */
        val DEFAULT_ENDPOINTS = listOf(
            "https://1.1.1.1/dns-query", // Cloudflare, answers on its IP so no client DNS is needed
            "https://8.8.8.8/resolve", // Google, answers on its IP
        )

        /**
         * One instance per process, so its cache and fallback hosts are shared by every user. The
         * system property `evtalio.doh.endpoints` (comma-separated URLs) replaces the default
         * endpoints, so runs and tests can point the fallback at a local stand-in.
         */
        val shared: ResilientDns = ResilientDns(
            dohEndpoints = System.getProperty("evtalio.doh.endpoints")
                ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: DEFAULT_ENDPOINTS,
        )

        /** Returns advice for a DNS failure message, or null when the message is not one. */
        fun hint(message: String?): String? {
            val m = message.orEmpty()
            return if (m.contains("Unable to resolve host", true) ||
                m.contains("No address associated", true) ||
                m.contains("UnknownHostException", true)
            ) {
                "this phone's DNS can't look up that site. Check Private DNS, VPN or " +
                    "ad-blocking DNS, Data Saver, and that the app may use mobile data in the background"
            } else {
                null
            }
        }

        /**
         * Each request is capped at 8 s; two endpoints times two types is up to four requests,
         * about 32 s at worst.
         */
        private fun defaultDohClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build()
    }
}
