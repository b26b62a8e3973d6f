package com.evtalio.core.geo

import com.evtalio.core.http.ResilientDns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Autocomplete for the region column, backed by OpenStreetMap data from two keyless endpoints.
 *
 * Two providers:
 *
 *  • **Photon** (photon.komoot.io) is the **primary** and is queried first.
 *  • **Nominatim** (the OSM geocoder) is kept **only as a fallback**, used when the caller
 *    allows it and Photon failed or found nothing. Calls go through a [MinInterval] gate,
 *    process-wide by default.
 *
 * Both share one User-Agent that carries the contactEmail.
 */
class PlaceSuggester(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(ResilientDns.shared)
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build(),
    /** Contact address sent to both OSM providers in the default User-Agent. */
    private val contactEmail: String = "contact@site.example",
    private val photonUrl: String = "https://photon.komoot.io",
    private val nominatimUrl: String = "https://nominatim.openstreetmap.org",
    private val userAgent: String =
        "EvtaLio-CityLookup/1.2.0 (+https://site.example/app.html; $contactEmail)",
    private val cache: SuggestionCache = SHARED_CACHE,
    private val nominatimGate: MinInterval = NOMINATIM_GATE,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Suggestions for [query] within [countryCode], narrowed to [state] when known. Always
     * locked to one country. The cache short-circuits repeated queries, and Nominatim is
     * reached only when [allowNominatim] is set and Photon failed or returned nothing.
     */
    fun suggest(query: String, countryCode: String, state: String? = null, limit: Int = 6,
                allowNominatim: Boolean = false): List<PlaceSuggestion> {
        val q = query.trim()
        val cc = countryCode.trim().uppercase()
        // Checks run after trimming. The country code is checked only for length, so any two
        // characters pass.
        if (q.length < MIN_QUERY || cc.length != 2) return emptyList()
        // photonUrl is part of the key because the cache is shared across instances. The n/p flag
        // keeps results with and without the fallback apart. Lowercasing makes case variants share
        // one entry.
        val ck = listOf(
            photonUrl,
            if (allowNominatim) "n" else "p",
            cc,
            state ?: "",
            q,
            limit.toString(),
        ).joinToString("|") { it.trim().lowercase() }
        // A hit returns before any network call and before the Nominatim gate.
        cache.get(ck)?.let { return it }

        // Primary: Photon.
        val primary = try {
            photon(q, cc, state, limit)
        } catch (_: Exception) {
            null
        }

        // Fallback only when the Photon call failed or found nothing.
        val result = if (primary.isNullOrEmpty()) {
            // If Photon threw, primary is null and this yields an empty list. Empty results are
            // never cached, so the next call tries again.
            if (!allowNominatim) {
                primary ?: emptyList()
            } else {
                // Fallback: Nominatim, throttled through the gate.
                try {
                    // The slot is consumed even if the request then fails. A caller can block for
                    // as many intervals as callers queued ahead of it.
                    nominatimGate.await()
                    nominatim(q, cc, state, limit)
                } catch (_: Exception) {
                    emptyList()
                }
            }
        } else {
            primary
        }

        // Cache only non-empty results.
        if (result.isNotEmpty()) cache.put(ck, result)
        return result
    }

    private fun get(url: HttpUrl): String {
        val req = Request.Builder().url(url).header("User-Agent", userAgent).header("Accept", "application/json").get().build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) error("HTTP ${r.code}")
            // A null body becomes an empty string, which fails JSON parsing. suggest catches that
            // and treats the provider as having found nothing.
            return r.body?.string().orEmpty()
        }
    }

    // ── Providers ───────────────────────────────────────────────────────────────────────

    private fun photon(q: String, cc: String, state: String?, limit: Int): List<PlaceSuggestion> {
        val country = Countries.nameOf(cc)
        // The country name goes into the query text because this Photon request carries no
        // country-code parameter. parsePhotonFeature still enforces the code.
        val text = listOfNotNull(q, state?.takeIf { it.isNotBlank() }, country.takeIf { it.isNotBlank() }).joinToString(", ")
        // Ask for 25 rather than limit because the country, kind and region filters plus dedup
        // discard many features before take(limit).
        val url = photonUrl.toHttpUrl().newBuilder().addPathSegment("api")
            .addQueryParameter("q", text).addQueryParameter("limit", "25").addQueryParameter("lang", "en").build()
        val features = json.parseToJsonElement(get(url)).jsonObject["features"]?.jsonArray ?: emptyList()
        return features.mapNotNull { parsePhotonFeature(it.jsonObject, cc) }
            .filter { it.matchesRegion(state) }.distinctBy { it.label.lowercase() }.take(limit)
    }

    private fun nominatim(q: String, cc: String, state: String?, limit: Int): List<PlaceSuggestion> {
        // Country is restricted by countrycodes here, so it stays out of the text.
        val text = listOfNotNull(q, state?.takeIf { it.isNotBlank() }).joinToString(", ")
        val url = nominatimUrl.toHttpUrl().newBuilder().addPathSegment("search")
            .addQueryParameter("q", text).addQueryParameter("countrycodes", cc.lowercase())
            .addQueryParameter("format", "json").addQueryParameter("addressdetails", "1")
            .addQueryParameter("accept-language", "en").addQueryParameter("limit", "15").build()
        val arr = json.parseToJsonElement(get(url)).jsonArray
        return arr.mapNotNull { parseNominatimHit(it.jsonObject, cc) }
            .filter { it.matchesRegion(state) }.distinctBy { it.label.lowercase() }.take(limit)
    }

    /**
     * A thread-safe minimum time between requests. Each [await] call is scheduled at least
     * [minMs] after the previous one and sleeps until its slot. The shared [NOMINATIM_GATE]
     * instance is the default for every PlaceSuggester, so the limit is global across
     * re-created instances.
     */
    class MinInterval(private val minMs: Long = 1_100L) {
        /**
         * Starting at 0 means the first call never waits.
         */
        private var next = 0L
        fun await() {
            val wait: Long
            // The slot is reserved under the lock, but the sleep happens outside it, so other
            // callers can queue their slots meanwhile. With minMs 1100 and three calls at once,
            // the waits are 0, 1100 and 2200 ms.
            synchronized(this) {
                val now = System.currentTimeMillis()
                val scheduled = max(now, next)
                next = scheduled + minMs
                wait = scheduled - now
            }
            if (wait > 0) Thread.sleep(wait)
        }
    }

    companion object {
        const val MIN_QUERY = 3

        /** Process-wide TTL + max-entry cache, the default for all PlaceSuggester instances. */
        val SHARED_CACHE: SuggestionCache = SuggestionCache()

        /** Process-wide Nominatim rate gate, the default for all PlaceSuggester instances. */
        val NOMINATIM_GATE: MinInterval = MinInterval()

        private val PLACE_VALUES = setOf(
            "city", "town", "village", "municipality", "borough", "suburb", "hamlet", "county", "district",
        )

        private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

        /**
         * Parse one Photon GeoJSON feature (an entry of the response's "features").
         * Expects `properties.osm_key == "place"`, `properties.state`, `properties.extent`,
         * `properties.osm_id` + `properties.osm_type`.
         */
        internal fun parsePhotonFeature(feature: JsonObject, wantedCode: String): PlaceSuggestion? {
            val p = feature["properties"]?.jsonObject ?: return null
            val code = p.str("countrycode")?.uppercase() ?: return null
            // wantedCode is uppercased here as well, so these parsers also accept a lowercase code
            // when called directly.
            if (code != wantedCode.uppercase()) return null
            if (p.str("osm_key") != "place") return null
            val kind = p.str("osm_value") ?: return null
            if (kind !in PLACE_VALUES) return null
            val name = p.str("name")?.takeIf { it.isNotBlank() } ?: return null
            val geom = feature["geometry"]?.jsonObject
            val coords = geom?.get("coordinates")?.jsonArray
            val lon = coords?.getOrNull(0)?.jsonPrimitive?.doubleOrNull
            val lat = coords?.getOrNull(1)?.jsonPrimitive?.doubleOrNull
            // extent is reordered into bbox [minLat, minLon, maxLat, maxLon].
            val extent = p["extent"]?.jsonArray?.mapNotNull { it.jsonPrimitive.doubleOrNull }
                ?.takeIf { it.size == 4 }
            // Indices 3, 0, 1, 2 yield [minLat, minLon, maxLat, maxLon] only if extent arrives as
            // [minLon, maxLat, maxLon, minLat]. For example, [10.0, 50.0, 11.0, 49.0] becomes
            // [49.0, 10.0, 50.0, 11.0].
            val bbox = extent?.let { listOf(it[3], it[0], it[1], it[2]) }
            // Photon's single letters are mapped to the full words. Any other value becomes null.
            val osmType = when (p.str("osm_type")) {
                "N" -> "node"
                "W" -> "way"
                "R" -> "relation"
                else -> null
            }
            val state = p.str("state").orEmpty()
            return PlaceSuggestion(
                name,
                p.str("county")?.takeIf { it.isNotBlank() && !it.equals(name, true) } ?: state,
                state,
                p.str("country") ?: Countries.nameOf(code), code,
                lat, lon,
                osmType,
                p.str("osm_id")?.toLongOrNull(),
                bbox,
            )
        }

        /**
         * Parse one Nominatim search hit (an entry of the `search?format=json` response).
         * Expects `class == "place"` (or "boundary"), `address.state`, `boundingbox`.
         */
        internal fun parseNominatimHit(hit: JsonObject, wantedCode: String): PlaceSuggestion? {
            val address = hit["address"]?.jsonObject ?: return null
            val code = address.str("country_code")?.uppercase() ?: return null
            if (code != wantedCode.uppercase()) return null
            // Nominatim hits have a "class": "place" for places, "boundary" for polygons.
            val cls = hit.str("class")
            if (cls != "place" && cls != "boundary") return null
            // A blank name falls back to the address's city, then town, then village. The hit is
            // dropped if all are missing.
            val name = hit.str("name")?.takeIf { it.isNotBlank() } ?: address.str("city") ?: address.str("town") ?: address.str("village") ?: return null
            // boundingbox: ["lat_min","lat_max","lon_min","lon_max"] → [minLat,minLon,maxLat,maxLon].
            val bb = hit["boundingbox"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() }
                ?.takeIf { it.size == 4 }
                ?.let { listOf(it[0], it[2], it[1], it[3]) }
            val state = address.str("state").orEmpty()
            return PlaceSuggestion(
                name,
                (address.str("county") ?: address.str("state_district"))?.takeIf { it.isNotBlank() && !it.equals(name, true) } ?: state,
                state,
                address.str("country") ?: Countries.nameOf(code), code,
                hit.str("lat")?.toDoubleOrNull(), hit.str("lon")?.toDoubleOrNull(),
                hit.str("osm_type"),
                hit.str("osm_id")?.toLongOrNull(),
                bb,
            )
        }
    }

    /**
     * A tiny thread-safe TTL + max-entry cache for place suggestions, so a repeated query
     * makes no provider call at all. Evicts least-recently-used entries past [maxEntries];
     * entries older than [ttlMs] miss and are dropped on read.
     * [suggest] stores only non-empty suggestion lists.
     */
    class SuggestionCache(
        private val maxEntries: Int = 300,
        private val ttlMs: Long = 6L * 60 * 60 * 1000,
        private val clock: () -> Long = System::currentTimeMillis,
    ) {
        private class Entry(val at: Long, val value: List<PlaceSuggestion>)

        // Access-order LinkedHashMap gives LRU eviction via removeEldestEntry.
        private val map = object : LinkedHashMap<String, Entry>(64, 0.75f, true) {
            /**
             * This runs after each insert, so the map never holds more than maxEntries entries.
             */
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?) = size > maxEntries
        }

        /**
         * Synchronization is needed even for reads, because an access-order LinkedHashMap reorders
         * itself on every get.
         */
        @Synchronized
        fun get(key: String): List<PlaceSuggestion>? {
            val e = map[key] ?: return null
            // The comparison is strict, so an entry exactly ttlMs old still hits. Expired entries
            // that are never read again stay until LRU eviction pushes them out.
            if (clock() - e.at > ttlMs) { map.remove(key); return null }
            return e.value
        }

        @Synchronized
        fun put(key: String, value: List<PlaceSuggestion>) {
            map[key] = Entry(clock(), value)
        }

        @Synchronized
        fun size(): Int = map.size
    }
}
