package com.evtalio.core.websearch

import com.evtalio.core.normalize.PhoneNormalizer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Google Places Text Search client, keyed by an API key.
 * A field mask keeps each result cheap.
 */
class PlacesClient(
    private val apiKey: String,
    private val http: OkHttpClient = ProviderHttp.defaultClient(),
    private val baseUrl: String = "https://places.googleapis.com",
    /** ISO 3166-1 alpha-2 country code, sent to Places as region bias and used for phone normalization. */
    private val regionCode: String = "PK",
) {
    /** Same credentials/host, but biased to another country; a null or blank code keeps this client. */
    fun forCountry(code: String?): PlacesClient =
        if (code.isNullOrBlank()) this else PlacesClient(apiKey, http, baseUrl, code.trim().uppercase())

    /** First page of results only. */
    suspend fun find(query: String, limit: Int = 20): List<PlaceHit> = findPage(query, limit, null).hits

    /**
     * One keyed page. [pageToken] (null = first page) continues a previous search; the field mask
     * includes `nextPageToken` so we know if another page exists. `internationalPhoneNumber`
     * is preferred; `nationalPhoneNumber` is used only when it is missing, and the number is
     * normalized against [regionCode].
     */
    suspend fun findPage(query: String, limit: Int, pageToken: String?): PlacePage {
        val body = buildJsonObject {
            put("textQuery", query)
            // Places accepts 1 to 20 results per page, so a limit of 50 sends 20 and a limit of 0
            // sends 1.
            put("pageSize", limit.coerceIn(1, 20))
            put("regionCode", regionCode)
            pageToken?.let { put("pageToken", it) }
        }
        val raw = call(body.toString(), FIELD_MASK)
        // Any parse failure, or a root that is not a JSON object, surfaces as BAD_RESPONSE rather
        // than a raw serialization error.
        val root = try {
            JSON.parseToJsonElement(raw).jsonObject
        } catch (e: Exception) {
            throw ProviderException(ProviderId.PLACES, ErrorKind.BAD_RESPONSE, "Google Places: unreadable response")
        }
        // A response without "places" yields an empty page with no token, so paging stops here
        // even if "nextPageToken" was sent.
        val places = root["places"]?.jsonArray ?: return PlacePage(emptyList(), null)
        // A blank token counts as no further page.
        val nextToken = str(root, "nextPageToken")?.takeIf { it.isNotBlank() }
        val hits = places.mapNotNull { el ->
            val o = el.jsonObject
            // Places lacking an id or a display-name text are dropped, so a page may hold fewer
            // hits than requested.
            val id = str(o, "id") ?: return@mapNotNull null
            val name = o["displayName"]?.jsonObject?.let { str(it, "text") } ?: return@mapNotNull null
            // Prefer the international number; fall back to the national one, normalized against our country.
            val phone = (str(o, "internationalPhoneNumber") ?: str(o, "nationalPhoneNumber"))
                ?.let { PhoneNormalizer.normalize(it, regionCode) }
            PlaceHit(
                placeId = id,
                name = name,
                address = str(o, "formattedAddress"),
                phone = phone,
                website = str(o, "websiteUri"),
                types = (o["types"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
                primaryType = ((o["primaryTypeDisplayName"] as? JsonObject)?.let { str(it, "text") })
                    ?: str(o, "primaryType"),
            )
        }
        return PlacePage(hits, nextToken)
    }

    /** One page of results plus the token for the next page (null = no more). */
    class PlacePage(val hits: List<PlaceHit>, val nextPageToken: String?)

    /** Real key test — one cheap search. */
    suspend fun testKey(): KeyTestResult = ProviderHttp.runTest(ProviderId.PLACES) {
        /**
         * A one-result search with only the id mask keeps the key check minimal; no region bias is
         * sent.
         */
        call(buildJsonObject { put("textQuery", "test"); put("pageSize", 1) }.toString(), "places.id")
    }

    private suspend fun call(json: String, mask: String): String {
        val req = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/v1/places:searchText")
            .header("X-Goog-Api-Key", apiKey)
            .header("X-Goog-FieldMask", mask)
            .header("Content-Type", "application/json")
            .post(json.toRequestBody(JSON_MEDIA))
            .build()
        return ProviderHttp.execute(http, req, ProviderId.PLACES, apiKey)
    }

    /**
     * JSON null yields null here; an object or array under [key] makes jsonPrimitive throw.
     */
    private fun str(obj: JsonObject, key: String): String? =
        obj[key]?.jsonPrimitive?.contentOrNull

    companion object {
        const val FIELD_MASK =
            "places.id,places.displayName,places.formattedAddress,places.nationalPhoneNumber,places.internationalPhoneNumber,places.websiteUri,places.types,places.primaryTypeDisplayName,nextPageToken"
    }
}
