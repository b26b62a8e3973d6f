package com.evtalio.core.osm

import com.evtalio.core.http.ResilientDns
import com.evtalio.core.http.executeCancellable
import com.evtalio.core.model.NicheTag
import com.evtalio.core.model.OsmElement
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OpenStreetMap Overpass API client.
 *
 * The contact email placed in the User-Agent is supplied by the caller via
 * the `contactEmail` parameter.
 */
class OverpassClient(
    private val http: OkHttpClient = defaultClient(),
    private val endpoint: String = DEFAULT_ENDPOINT,
    private val contactEmail: String,
    private val rateLimiter: RateLimiter = RateLimiter(1_500),
    private val maxAttempts: Int = 3,
    private val backoffBaseMs: Long = 1_000L,
    /** Public Overpass mirrors tried in order after the [endpoint] fails. */
    private val fallbackEndpoints: List<String> = emptyList(),
    private val attemptTimeoutMs: Long = ATTEMPT_TIMEOUT_MS,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Build the full Overpass QL query for a given niche, searching within
     * the OSM area [areaId] (bound to `.a`).
     */
    fun buildQuery(
        areaId: Long,
        tags: List<NicheTag>,
        limit: Int = DEFAULT_LIMIT,
    ): String {
        val tagFilters = tags.joinToString("\n") { tag ->
            "  nwr[\"${tag.key}\"=\"${tag.value}\"](area.a);"
        }

        return """
            [out:json][timeout:90];
            area(${areaId})->.a;
            (
            $tagFilters
            );
            out tags center $limit;
        """.trimIndent()
    }

    /**
     * Build an Overpass QL query restricted to a 4-value bounding box,
     * whose values are joined in the given order.
     */
    fun buildBboxQuery(
        bbox: List<Double>,
        tags: List<NicheTag>,
        limit: Int = DEFAULT_LIMIT,
    ): String {
        // Overpass reads a bbox as south,west,north,east, and the values are not reordered here.
        require(bbox.size == 4) { "bbox needs 4 values" }
        // For example, listOf(50.0, 30.4, 50.6, 30.8) becomes "50.0,30.4,50.6,30.8".
        val coords = bbox.joinToString(",")
        val tagFilters = tags.joinToString("\n") { tag ->
            "  nwr[\"${tag.key}\"=\"${tag.value}\"]($coords);"
        }
        return """
            [out:json][timeout:90];
            (
            $tagFilters
            );
            out tags center $limit;
        """.trimIndent()
    }

    /**
     * Build a SHORT-TIMEOUT query restricted to a radius around (lat, lon).
     */
    fun buildAroundQuery(
        lat: Double,
        lon: Double,
        tags: List<NicheTag>,
        limit: Int = DEFAULT_LIMIT,
        radiusMeters: Int = AROUND_RADIUS_M,
    ): String {
        val tagFilters = tags.joinToString("\n") { tag ->
            "  nwr[\"${tag.key}\"=\"${tag.value}\"](around:${radiusMeters},${lat},${lon});"
        }

        return """
            [out:json][timeout:${AROUND_TIMEOUT_S}];
            (
            $tagFilters
            );
            out tags center $limit;
        """.trimIndent()
    }

    /**
     * Query OSM via Overpass for a given area and niche.
     *
     * @param areaId OSM area ID to search within
     * @param tags OSM tag filters
     */
    suspend fun query(
        areaId: Long,
        tags: List<NicheTag>,
        limit: Int = DEFAULT_LIMIT,
    ): List<OsmElement> {
        // The builders do not check for empty tags. An empty list would produce an empty union, so
        // the check is made here.
        require(tags.isNotEmpty()) { "At least one OSM tag required" }
        return execute(buildQuery(areaId, tags, limit))
    }

    /** Short-timeout around-radius query (see [buildAroundQuery]). */
    suspend fun queryAround(
        lat: Double,
        lon: Double,
        tags: List<NicheTag>,
        limit: Int = DEFAULT_LIMIT,
    ): List<OsmElement> {
        require(tags.isNotEmpty()) { "At least one OSM tag required" }
        return execute(buildAroundQuery(lat, lon, tags, limit))
    }

    /**
     * Bbox-filtered query (see [buildBboxQuery]), using the same
     * retry/throttle/fallback-mirror policy as [execute].
     */
    suspend fun queryBbox(
        bbox: List<Double>,
        tags: List<NicheTag>,
        limit: Int = DEFAULT_LIMIT,
    ): List<OsmElement> {
        require(tags.isNotEmpty()) { "At least one OSM tag required" }
        return execute(buildBboxQuery(bbox, tags, limit))
    }

    /**
     * Execute [ql] against [endpoint] and the [fallbackEndpoints] mirrors in
     * turn. Failures other than cancellation and [OverpassRejectedException]
     * move on to the next attempt, with a linear backoff when there is only
     * one endpoint; after [maxAttempts] an [IOException] is thrown.
     */
    private suspend fun execute(ql: String): List<OsmElement> {
        val endpoints = listOf(endpoint) + fallbackEndpoints
        var lastError: Exception? = null
        for (attempt in 0 until maxAttempts) {
            // Attempts rotate through the endpoints with the primary first. With two fallbacks and
            // maxAttempts 3, attempts go to the primary, then the first mirror, then the second.
            // With fewer attempts than endpoints the later mirrors are never tried, and with more
            // they cycle.
            val target = endpoints[attempt % endpoints.size]
            try {
                // Every attempt, including retries and mirror attempts, waits for its own permit.
                return rateLimiter.withPermit { post(target, ql) }
            } catch (e: Exception) {
                // Cooperative cancellation must NEVER be swallowed: propagate
                // immediately (no backoff sleep, no further mirrors).
                if (e is CancellationException) throw e
                // Non-retryable rejections (HTTP 406 / other non-2xx) are
                // not retried on a mirror.
                if (e is OverpassRejectedException) throw e
                lastError = e
                // Backoff is linear and applies only with a single endpoint. With backoffBaseMs
                // 1000 and 3 attempts it sleeps 1000 ms, then 2000 ms, and never after the last
                // attempt. Mirrors are tried without sleeping.
                if (attempt < maxAttempts - 1 && endpoints.size == 1) {
                    delay(backoffBaseMs * (attempt + 1))
                }
            }
        }
        // When maxAttempts is 0 or less, no request is sent and lastError stays null.
        throw IOException(
            "Overpass unavailable after $maxAttempts attempts: ${lastError?.message}",
            lastError,
        )
    }

    /**
     * POST [ql] to one endpoint. ATTEMPT-bounded timeout (callTimeout). Retryable
     * 429/502/503/504 -> [IOException] (so execute retries). 406 -> PERMANENT
     * non-retryable [OverpassRejectedException]; other non-2xx -> non-retryable too.
     * 2xx -> parsed OSM objects.
     */
    private suspend fun post(url: String, ql: String): List<OsmElement> {
        val formBody = FormBody.Builder().add("data", ql).build()

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "EvtaLioAI/1.0 ($contactEmail)")
            .header("Accept", "application/json")
            .post(formBody)
            .build()

        // The derived client keeps the shared connection pool and dispatcher, and only replaces
        // callTimeout. The whole attempt is cut off after attemptTimeoutMs whatever the query's
        // own [timeout:…] says.
        val attemptHttp = http.newBuilder()
            .callTimeout(attemptTimeoutMs, TimeUnit.MILLISECONDS)
            .build()

        // executeCancellable: a cancelled scope aborts the in-flight request.
        // The [response] block checks the HTTP code and parses the body.
        return attemptHttp.newCall(request).executeCancellable { response ->
            rateLimiter.noteHttpStatus(response.code)
            when {
                // 406 is matched first so it gets its own message. It would also fall under the
                // non-2xx rejection below.
                response.code == 406 -> throw OverpassRejectedException(
                    "Overpass HTTP 406: server rejected our User-Agent. " +
                        "Set a real contact email in Settings (not example.com).",
                )
                // This must precede the isSuccessful check, or 429/502/503/504 would become
                // permanent rejections and skip the mirrors.
                response.code in RETRYABLE -> throw IOException("Overpass HTTP ${response.code}")
                !response.isSuccessful -> throw OverpassRejectedException("Overpass HTTP ${response.code}")
            }
            // A 2xx body may still carry an Overpass runtime error remark;
            // report it as a retryable IOException instead of returning empty.
            val body = response.body?.string().orEmpty()
            runtimeRemark(body)?.let { remark ->
                throw IOException("Overpass runtime error: $remark")
            }
            parseElements(body)
        }
    }

    /**
     * Pure: the Overpass runtime remark if [rawJson] carries an ERROR remark,
     * else null. Unparseable bodies also yield null.
     */
    fun runtimeRemark(rawJson: String): String? =
        try {
            // A non-primitive remark, or one without "error" in any case, yields null, so the
            // elements are still returned.
            json.parseToJsonElement(rawJson).jsonObject["remark"]
                ?.let { it as? JsonPrimitive }
                ?.content
                ?.takeIf { it.contains("error", ignoreCase = true) }
        } catch (e: Exception) {
            null
        }

    /** Pure: parse an Overpass `out tags center` JSON body into OSM objects. */
    fun parseElements(rawJson: String): List<OsmElement> {
        // The root must be a JSON object, otherwise this throws. An object without "elements"
        // gives an empty list.
        val root = json.parseToJsonElement(rawJson).jsonObject
        val elements = root["elements"]?.jsonArray ?: return emptyList()
        return elements.mapNotNull { el ->
            val obj = el.jsonObject
            // Elements lacking type or id are dropped rather than failing the whole body.
            val type = obj["type"]?.jsonPrimitive?.content ?: return@mapNotNull null
            val id = obj["id"]?.jsonPrimitive?.long ?: return@mapNotNull null
            // Tag values are kept as their string content, so a numeric value 3 becomes "3". A
            // missing tags object gives an empty map.
            val tags = obj["tags"]?.jsonObject?.mapValues {
                it.value.jsonPrimitive.content
            } ?: emptyMap()
            val center = obj["center"]?.jsonObject
            // Nodes carry lat/lon directly, while ways and relations only have the center emitted
            // by `out tags center`. Either coordinate may still end up null.
            val lat = obj["lat"]?.jsonPrimitive?.doubleOrNull
                ?: center?.get("lat")?.jsonPrimitive?.doubleOrNull
            val lon = obj["lon"]?.jsonPrimitive?.doubleOrNull
                ?: center?.get("lon")?.jsonPrimitive?.doubleOrNull
            OsmElement(type = type, id = id, tags = tags, lat = lat, lon = lon)
        }
    }

    companion object {
        const val DEFAULT_ENDPOINT: String = "https://overpass-api.de/api/interpreter"

        /** Extra public mirrors, in order. */
        val DEFAULT_FALLBACKS: List<String> = listOf(
            "https://overpass.kumi.systems/api/interpreter",
            "https://maps.mail.ru/osm/tools/overpass/api/interpreter",
        )

        const val DEFAULT_LIMIT: Int = 200
        /**
         * The value is in meters, so 12_000 is about 12 km.
         */
        const val AROUND_RADIUS_M: Int = 12_000   // ~12km
        const val AROUND_TIMEOUT_S: Int = 12      // short -> fails fast
        const val ATTEMPT_TIMEOUT_MS: Long = 8_000L

        /** HTTP codes that are retryable. */
        private val RETRYABLE = setOf(429, 502, 503, 504)

        /**
         * The call timeout here matches ATTEMPT_TIMEOUT_MS, but post replaces it per attempt with
         * attemptTimeoutMs.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .dns(ResilientDns.shared)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(ATTEMPT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
    }
}
