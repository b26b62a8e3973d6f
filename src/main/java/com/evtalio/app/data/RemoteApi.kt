/*
 * Wraps the lead server's HTTP API in blocking calls that build a JSON body, send it through one
 * shared OkHttpClient and decode the reply into the nested serializable data classes. All calls
 * except health attach the bearer token. The niche-tag, provider, settings and do-not-contact
 * calls go through the private get and send helpers, which prefix /api and return the raw body
 * text; the lead, job, schedule and export calls build their requests inline. A non-2xx reply
 * becomes an exception: send, createJob and createSchedule pass it to failHttp, which can turn an
 * invalid-tags 400 into an IllegalArgumentException, while the rest throw IllegalStateException
 * with the status code. Every call runs execute on the calling thread, so it blocks until the
 * reply is read or a timeout hits.
 */
package com.evtalio.app.data

import com.evtalio.core.geo.SearchLocation
import com.evtalio.core.model.Lead
import java.util.concurrent.TimeUnit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the lead server. The base URL must use HTTPS.
 */
class RemoteApi(
    private val baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * ignoreUnknownKeys lets replies carry fields these classes lack; without it decodeFromString
     * throws on any extra key.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Content type shared by every JSON request body built here.
     */
    private val media = "application/json".toMediaType()

    init {
        require(baseUrl.startsWith("https://")) { "Server URL must be HTTPS" }
    }

    /**
     * The default lets an error reply without an error field still decode, yielding an empty
     * message.
     */
    @Serializable
    data class ErrorBody(val error: String = "")

    /** Turn a non-2xx response into a friendly message where we recognise the error. */
    private fun failHttp(code: Int, body: String): Nothing {
        /**
         * The substring test runs on the raw body, so any 400 that mentions the text qualifies.
         * Example: {"error":"invalid_tags: foo"} gives the message "foo"; a body that fails to
         * decode falls back to "invalid tags", which removePrefix leaves unchanged.
         */
        if (code == 400 && body.contains("invalid_tags")) {
            val msg = runCatching { json.decodeFromString<ErrorBody>(body).error }
                .getOrDefault("invalid tags")
                .removePrefix("invalid_tags: ")
            throw IllegalArgumentException(msg)
        }
        /**
         * Throws IllegalStateException with text such as "HTTP 500"; the Nothing return type lets
         * callers use failHttp as a plain statement inside their use blocks.
         */
        error("HTTP $code")
    }

    /** Tag state the server holds for a niche. */
    @Serializable
    data class NicheTagsState(
        val niche: String = "",
        val known: Boolean = false,
        val source: String = "none",
        val tags: List<String> = emptyList(),
    )

    fun nicheTags(niche: String): NicheTagsState {
        /**
         * Form-encodes the niche so spaces and ampersands cannot break the query; "coffee shops"
         * becomes "coffee+shops".
         */
        val q = java.net.URLEncoder.encode(niche, "UTF-8")
        /**
         * The decoded type is inferred from the return type, NicheTagsState.
         */
        return json.decodeFromString(get("/niche-tags?niche=$q"))
    }

    @Serializable
    data class NicheSuggestion(
        val tags: List<String> = emptyList(),
        val source: String = "none",
        val saved: Boolean = false,
        val message: String = "",
    )

    /** Ask the server to suggest tags for a niche. */
    fun suggestNicheTags(niche: String): NicheSuggestion = json.decodeFromString(
        send("POST", "/niche-tags/suggest", buildJsonObject { put("niche", niche) }.toString()))

    /** Save the tags for a niche. */
    fun saveNicheTags(niche: String, tags: List<String>): NicheTagsState = json.decodeFromString(
        send("PUT", "/niche-tags", buildJsonObject {
            put("niche", niche)
            // Tags go as a JSON array of strings; an empty list sends [].
            put("tags", JsonArray(tags.map { JsonPrimitive(it) }))
        }.toString()))

    /** Unauthenticated health ping. */
    fun health(): Boolean {
        // No Authorization header is set, so this works without a valid token.
        val req = Request.Builder().url("${baseUrl.trimEnd(*charArrayOf())}/api/health").get().build()
        // Returns true for any 2xx and false for other statuses; a connection failure throws
        // IOException from execute instead of returning false.
        http.newCall(req).execute().use { return it.isSuccessful }
    }

    fun listLeads(): List<Lead> {
        val req = Request.Builder()
            .url("${baseUrl.trimEnd(*charArrayOf())}/api/leads")
            .header("Authorization", "Bearer $token")
            .get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            // The use block closes the response once the body has been read, whether the method
            // returns or throws.
            return json.decodeFromString(resp.body!!.string())
        }
    }

    /** Writes the location fields; areaId and bbox only when the location has them. */
    private fun JsonObjectBuilder.putLocation(
        location: SearchLocation,
    ) {
        put("city", location.city)
        put("country", location.country)
        put("countryCode", location.countryCode)
        put("state", location.state)
        // areaId and bbox are left out of the object entirely when null rather than sent as JSON
        // null.
        location.areaId?.let { put("areaId", it) }
        location.bbox?.let { put("bbox", JsonArray(it.map { v -> JsonPrimitive(v) })) }
    }

    @Serializable
    data class JobId(val jobId: Long)

    fun createJob(niche: String, location: SearchLocation,
                  filter: String, sources: Set<String> = setOf(""),
                  osmTags: List<String> = emptyList(), excludeSeen: Boolean = true): Long {
        /**
         * One object carries the niche, the location fields from putLocation, the filter, the
         * excludeSeen flag, the sources and the tag list.
         */
        val body = buildJsonObject {
            put("niche", niche); putLocation(location)
            put("filter", filter); put("excludeSeen", excludeSeen)
            put("sources", JsonArray(sources.map { JsonPrimitive(it) }))
            put("", JsonArray(osmTags.map { JsonPrimitive(it) }))
        }.toString().toRequestBody(media)
        val req = Request.Builder().url("${baseUrl.trimEnd(*charArrayOf())}/api/jobs")
            .header("Authorization", "Bearer $token").post(body).build()
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string() ?: ""
            if (!resp.isSuccessful) failHttp(resp.code, raw)
            // Only the job id is returned; jobStatus takes that id to read the job's progress.
            return json.decodeFromString<JobId>(raw).jobId
        }
    }

    /**
     * Every field except id and state has a default, so a reply that omits the counts or messages
     * still decodes, while a missing state fails decoding.
     */
    @Serializable
    data class JobStatus(
        @SerialName("") val id: Long,
        val state: String,
        val progress: String = "",
        val foundCount: Int = 0,
        val error: String = "",
        val sources: String = "",
        val warnings: String = "",
        val newCount: Int = 0,
        val skippedSeen: Int = 0,
        val rejectedUnrelated: Int = 0,
    )

    fun jobStatus(id: Long): JobStatus {
        val req = Request.Builder().url("${baseUrl.trimEnd(*charArrayOf())}/api/jobs/$id")
            .header("Authorization", "Bearer $token").get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            return json.decodeFromString(resp.body!!.string())
        }
    }

    /** The server's leads as CSV. */
    fun exportCsv(): String {
        val req = Request.Builder().url("${baseUrl.trimEnd(*charArrayOf())}/api/leads/export.csv")
            .header("Authorization", "Bearer $token").get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            // Returns the CSV text as sent, without parsing it.
            return resp.body!!.string()
        }
    }

    /**
     * For locationLabel, city " Lyon ", an empty state and country "France" give "Lyon, France";
     * with city and state both "Paris", the duplicate is dropped, giving "Paris, France".
     */
    @Serializable
    data class ScheduleItem(
        @SerialName("") val id: Long,
        val niche: String,
        val city: String,
        val timeOfDay: String,
        val timezone: String = "Asia/Karachi",
        val enabled: Boolean = true,
        val sources: String = "",
        val country: String = "",
        val countryCode: String = "",
        val state: String = "",
    ) {
        /** City, state and country, trimmed, blanks dropped and duplicates removed. */
        val locationLabel: String
            get() = listOf(city, state, country).map { it.trim() }.filter { it.isNotEmpty() }
                .distinct().joinToString(", ")
    }

    fun listSchedules(): List<ScheduleItem> {
        val req = Request.Builder().url("${baseUrl.trimEnd(*charArrayOf())}/api/schedules")
            .header("Authorization", "Bearer $token").get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            return json.decodeFromString(resp.body!!.string())
        }
    }

    /** Create a schedule that runs at `timeOfDay`. Throws on a non-2xx response. */
    fun createSchedule(
        niche: String,
        location: SearchLocation,
        timeOfDay: String,
        sources: Set<String> = setOf(""),
        osmTags: List<String> = emptyList(),
    ) {
        val body = buildJsonObject {
            // The timezone is always the same fixed zone here, whatever the location, matching the
            // ScheduleItem default.
            put("niche", niche); putLocation(location); put("timeOfDay", timeOfDay); put("timezone", "Asia/Karachi")
            put("sources", JsonArray(sources.map { JsonPrimitive(it) }))
            put("", JsonArray(osmTags.map { JsonPrimitive(it) }))
        }.toString().toRequestBody(media)
        val req = Request.Builder().url("${baseUrl.trimEnd(*charArrayOf())}/api/schedules")
            .header("Authorization", "Bearer $token").post(body).build()
        // Nothing is returned; success is signalled only by the absence of an exception.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) failHttp(resp.code, resp.body?.string() ?: "")
        }
    }

    fun setScheduleEnabled(id: Long, enabled: Boolean) {
        // The PATCH body carries only the enabled flag.
        val body = buildJsonObject { put("enabled", enabled) }.toString().toRequestBody(media)
        val req = Request.Builder().url("${baseUrl.trimEnd(*charArrayOf())}/api/schedules/$id")
            .header("Authorization", "Bearer $token").patch(body).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
        }
    }

    fun deleteSchedule(id: Long) {
        val req = Request.Builder().url("${baseUrl.trimEnd(*charArrayOf())}/api/schedules/$id")
            .header("Authorization", "Bearer $token").delete().build()
        // The reply body is never read; only the status matters.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
        }
    }

    /**
     * The path must start with "/" because it is appended right after /api; "/providers" becomes
     * baseUrl + "/api/providers".
     */
    private fun get(path: String): String {
        val req = Request.Builder().url("${baseUrl.trimEnd(*charArrayOf())}/api$path")
            .header("Authorization", "Bearer $token").get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            return resp.body!!.string()
        }
    }

    private fun send(method: String, path: String, bodyJson: String?): String {
        val b = Request.Builder().url("${baseUrl.trimEnd(*charArrayOf())}/api$path")
            .header("Authorization", "Bearer $token")
        // A null body becomes "{}", but only PUT and POST attach it: any other method string falls
        // to delete(), which sends no body.
        val body = (bodyJson ?: "{}").toRequestBody(media)
        when (method) {
            "PUT" -> b.put(body); "POST" -> b.post(body); else -> b.delete()
        }
        http.newCall(b.build()).execute().use { resp ->
            val raw = resp.body?.string() ?: ""
            // The raw text is returned unparsed, and callers decode it into their own type.
            if (!resp.isSuccessful) failHttp(resp.code, raw)
            return raw
        }
    }

    /** Add a do-not-contact rule server-side. */
    fun addDoNotContact(value: String, reason: String?) {
        // The reason key is omitted when reason is null.
        val body = buildJsonObject { put("value", value); if (reason != null) put("reason", reason) }.toString()
        // The reply text from send is discarded; a non-2xx status still throws.
        send("POST", "/do-not-contact", body)
    }

    @Serializable
    data class ProviderItem(
        @SerialName("") val id: String,
        val label: String,
        val configured: Boolean,
        val last4: String? = null,
        val lastTestOk: Boolean? = null,
        val lastTestAt: Long? = null,
    )

    /**
     * Defaults let a partial reply decode: lists and maps become empty, optional providers null,
     * flags false, depth 4 and monthlyCap 0.
     */
    @Serializable
    data class ProvidersState(
        val providers: List<ProviderItem> = emptyList(),
        val activeProvider: String? = null,
        val fallbackProvider: String? = null,
        val usePlaces: Boolean = false,
        val useFirecrawl: Boolean = false,
        val depth: Int = 4,
        val monthlyCap: Int = 0,
        val usage: Map<String, Int> = emptyMap(),
        val aiKeyConfigured: Boolean = false,
    )

    fun providers(): ProvidersState = json.decodeFromString(get("/providers"))

    fun saveProviderKey(id: String, apiKey: String) {
        /**
         * The provider id goes in the path and the key in the body.
         */
        send("PUT", "/providers/$id/key", buildJsonObject { put("apiKey", apiKey) }.toString())
    }

    /**
     * Takes send's fallback branch, so the request goes out as DELETE with no body.
     */
    fun removeProviderKey(id: String) { send("DELETE", "/providers/$id/key", null) }

    @Serializable
    data class TestResult(@SerialName("") val ok: Boolean, val kind: String? = null, val message: String = "")

    /**
     * Sends an explicit empty object as the POST body.
     */
    fun testProvider(id: String): TestResult = json.decodeFromString(send("POST", "/providers/$id/test", "{}"))

    /**
     * All six settings are sent in one PUT, so each call must pass every value, not only the
     * changed ones.
     */
    fun saveProviderConfig(active: String, fallback: String, usePlaces: Boolean, useFirecrawl: Boolean, depth: Int, cap: Int) {
        send("PUT", "/providers/config", buildJsonObject {
            put("activeProvider", active); put("fallbackProvider", fallback)
            put("usePlaces", usePlaces); put("useFirecrawl", useFirecrawl)
            put("depth", depth); put("monthlyCap", cap)
        }.toString())
    }

    /** AI settings; the key is only sent when it isn't blank. */
    fun saveAiSettings(type: String, baseUrl: String, model: String, apiKey: String) {
        send("PUT", "/settings", buildJsonObject {
            put("ai_provider", type)
            put("baseUrl", baseUrl)
            put("ai_model", model)
            if (apiKey.isNotBlank()) put("apiKey", apiKey)
        }.toString())
    }

    /**
     * ok defaults to false, so a reply without that field reads as a failed test.
     */
    @Serializable data class OkBody(@SerialName("") val ok: Boolean = false)

    /** Asks the server to test the AI key it already holds. */
    fun testAiKey(): Boolean =
        json.decodeFromString<OkBody>(send("POST", "/settings/test-key", "{}")).ok
}
