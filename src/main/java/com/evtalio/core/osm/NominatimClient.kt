package com.evtalio.core.osm

import com.evtalio.core.http.ResilientDns
import com.evtalio.core.http.executeCancellable
import com.evtalio.core.model.GeocodeResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject

/**
 * Resolves a user-typed city name to an OpenStreetMap area to search inside,
 * using the public Nominatim JSON API.
 *
 * Prefers an administrative AREA (relation) over a point (node, e.g. a bar
 * named after the town) or a way. Caches results to avoid re-hitting Nominatim.
 *
 * Whenever a [countryCode] is known it is forwarded to Nominatim too. Query
 * parameters go through HttpUrl.Builder.addQueryParameter so user-supplied
 * text is encoded rather than spliced into a raw URL.
 */
class NominatimClient(
    private val http: OkHttpClient = defaultClient(),
    private val contactEmail: String,
    private val cache: GeocodeCache = GeocodeCache(),
    private val rateLimiter: RateLimiter = RateLimiter(1_100),
    private val baseUrl: String = "https://nominatim.openstreetmap.org",
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * @param countryCode ISO 3166-1 alpha-2 (e.g. "ca", "pk"). If null, `city`
     *   should be self-disambiguating (e.g. "Montreal, Canada").
     * @param state Optional state / province used to disambiguate common city
     *   names (e.g. Springfield, Portland, London).
     * @param countryName Human country name appended to the free-text query
     *   (e.g. "United States"). Ignored when [countryCode] is null.
     */
    suspend fun geocodeCity(
        city: String,
        countryCode: String? = null,
        state: String? = null,
        countryName: String? = null,
    ): GeocodeResult {
        // Anything other than a two-letter code counts as no country. The query then becomes the
        // bare city, with no filter and no state bonus.
        val cc = countryCode?.trim()?.lowercase()?.takeIf { it.length == 2 }
        val st = state?.trim()?.takeIf { it.isNotEmpty() }

        // The lookup runs before the rate limiter, so cache hits never wait for a permit.
        cache.get(city, cc, st)?.let { return it }

        // Free-text query: when the caller tells us the country, append the
        // state and country name to the city.
        val q = when {
            cc == null -> city
            else -> listOfNotNull(city, st, countryName?.takeIf { it.isNotBlank() }).joinToString(", ")
        }

        return rateLimiter.withPermit {
            val url = baseUrl.toHttpUrl().newBuilder()
                .addPathSegment("search")
                .addQueryParameter("q", q)
                .addQueryParameter("format", "json")
                .addQueryParameter("limit", "10")
                .addQueryParameter("accept-language", "en")
                .apply {
                    // Hard country filter, not just a free-text bias.
                    if (cc != null) {
                        // addressdetails is only requested here. Without a country code the
                        // candidates carry no address, so stateBonus is always 0.
                        addQueryParameter("countrycodes", cc)
                        // Needed so pickArea can read the address for its
                        // country check and state bonus.
                        addQueryParameter("addressdetails", "1")
                    }
                }
                .build()

            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "EvtaLioAI/1.0 ($contactEmail)")
                .header("Accept", "application/json")
                .get()
                .build()

            http.newCall(request).executeCancellable { response ->
                rateLimiter.noteHttpStatus(response.code)
                check(response.isSuccessful) { "Nominatim HTTP ${response.code}" }
                // A missing body becomes "" and fails to parse. A non-array JSON reply throws in
                // jsonArray.
                val arr = json.parseToJsonElement(response.body?.string().orEmpty()).jsonArray
                // This throws IllegalArgumentException, while the HTTP and no-area failures throw
                // IllegalStateException.
                require(arr.isNotEmpty()) {
                    "Nominatim found no results for '$city'${cc?.let { " in ${countryName ?: it.uppercase()}" }.orEmpty()}"
                }
                val candidates = arr.map { it.jsonObject }
                // The bare city is passed rather than q, so error messages echo what the user
                // typed.
                val result = pickArea(candidates, query = city, countryCode = cc, state = st)
                // Only successful picks are cached. HTTP errors, empty arrays and area-less
                // results throw first, so they are retried next time.
                cache.put(city, result, countryCode = cc, state = st)
                result
            }
        }
    }

    companion object {
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .dns(ResilientDns.shared)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        /**
         * Pick the best geocode match: prefer an administrative boundary
         * (class=boundary, osm_type=relation) over a point (node, e.g. a bar
         * named after the town) or a linear way.
         *
         * When [countryCode] is set it is a hard requirement: a match outside
         * that country scores -1 rather than just ranking lower.
         *
         * A supplied [state] does not hard-filter the result set, but it adds
         * a large score bonus to any candidate whose address has a matching
         * state/county/region, so "Lincoln, Nebraska" prefers Nebraska
         * whenever Nominatim returns both.
         */
        fun pickArea(
            candidates: List<JsonObject>,
            query: String,
            countryCode: String? = null,
            state: String? = null,
        ): GeocodeResult {
            // This is normalized again because pickArea is public and may receive raw input.
            val wantCode = countryCode?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
            val wantState = state?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }

            fun inCountry(c: JsonObject): Boolean {
                if (wantCode == null) return true
                val got = (c["address"] as? JsonObject)?.get("country_code")?.jsonPrimitive?.content?.lowercase()
                return got == wantCode
            }

            fun stateBonus(c: JsonObject): Int {
                if (wantState == null) return 0
                val addr = c["address"] as? JsonObject ?: return 0
                val stateKeys = listOf("state", "county", "state_district", "region")
                // Any one key matching exactly, ignoring case, earns the bonus.
                val matches = stateKeys.any { key ->
                    val v = addr[key]?.jsonPrimitive?.content?.lowercase() ?: return@any false
                    v == wantState
                }
                // A way can reach at most 50 + 20 + 30 = 100, which only ties a relation with no
                // class bonus. A state match does lift relation/place (145) over relation/boundary
                // (120).
                return if (matches) 30 else 0
            }

            fun score(c: JsonObject): Int {
                if (!inCountry(c)) return -1
                val type = c["osm_type"]?.jsonPrimitive?.content
                val cls = c["class"]?.jsonPrimitive?.content
                val base = when (type) {
                    "relation" -> 100
                    "way" -> 50
                    else -> return -1 // point/node: skip
                }
                val bonus = when (cls) {
                    "boundary" -> 20
                    "place" -> 15
                    else -> 0
                }
                return base + bonus + stateBonus(c)
            }

            val best = candidates
                .filter { score(it) >= 0 }
                .maxByOrNull { score(it) }
                ?: run {
                    // With a country code, both foreign hits and nodes are filtered out, so the
                    // message cannot claim only nodes came back.
                    if (wantCode != null) {
                        throw IllegalStateException(
                            "Nominatim found no area for '$query' in ${wantCode.uppercase()}. " +
                                "Check the city and state spelling.",
                        )
                    }
                    throw IllegalStateException(
                        "Nominatim returned only point (node) hits for '$query'. " +
                            "Use a clearer city name, e.g. '$query, Pakistan'.",
                    )
                }

            // osm_type is present on best, since only "relation" or "way" scores at least 0.
            val osmType = best["osm_type"]!!.jsonPrimitive.content
            val osmId = best["osm_id"]!!.jsonPrimitive.long
            // Overpass numbers areas by offsetting the OSM id, so relation 62422 becomes
            // 3600062422. Only relations and ways reach this point, because nodes score -1.
            val areaId = if (osmType == "relation") 3_600_000_000L + osmId else 2_400_000_000L + osmId

            // Nominatim bbox: [minlat, maxlat, minlon, maxlon]
            val bbox = best["boundingbox"]?.jsonArray
                ?.mapNotNull { it.jsonPrimitive.content.toDoubleOrNull() }
                ?.takeIf { it.size == 4 }
                ?.let { listOf(it[0], it[2], it[1], it[3]) } // -> [minlat, minlon, maxlat, maxlon]

            return GeocodeResult(
                displayName = best["display_name"]?.jsonPrimitive?.content ?: query,
                osmType = osmType,
                osmId = osmId,
                areaId = areaId,
                bbox = bbox,
                lat = best["lat"]?.jsonPrimitive?.content?.toDoubleOrNull(),
                lon = best["lon"]?.jsonPrimitive?.content?.toDoubleOrNull(),
            )
        }
    }
}
