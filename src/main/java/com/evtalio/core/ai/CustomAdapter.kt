package com.evtalio.core.ai

import com.evtalio.core.http.executeCancellable
import com.evtalio.core.model.AiResult
import com.evtalio.core.model.AiTask
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Generic escape hatch.
 *   POST config.baseUrl
 *   headers: config.headersJson   (user-supplied JSON object, e.g. {"api-key":"..."} or {"Authorization":"Bearer ..."})
 *            plus "Authorization: Bearer <apiKey>" when an API key is set
 *   body: config.bodyTemplate, with the literal "{{prompt}}" replaced by the JSON-escaped prompt
 *   response text: read at config.responsePath (dot path, e.g. "choices.0.message.content")
 */
class CustomAdapter(
    private val config: AiProviderConfig,
    private val http: OkHttpClient,
) : AiProvider {

    private val json = Json { ignoreUnknownKeys = true }
    private val media = "application/json; charset=utf-8".toMediaType()

    override suspend fun testKey(): Boolean =
        generate(AiTask.Pitch(businessName = "test", category = "", city = "Karachi")).text.isNotBlank()

    override suspend fun generate(task: AiTask): AiResult {
        val prompt = AiPrompt.forTask(task)
        // Full JSON string escaping (quotes, backslashes, control characters), without the surrounding quotes.
        val escaped = JsonPrimitive(prompt).toString().removeSurrounding("\"")
        val bodyTemplate = config.bodyTemplate ?: """{"prompt":"{{prompt}}"}"""
        val body = bodyTemplate.replace("{{prompt}}", escaped)

        val builder = Request.Builder()
            .url(config.baseUrl)
            .post(body.toRequestBody(media))

        config.headersJson?.let { h ->
            val headerObj = json.parseToJsonElement(h).jsonObject
            headerObj.forEach { (name, value) ->
                val v = (value as? JsonPrimitive)?.contentOrNull ?: value.toString()
                builder.header(name, v)
            }
        }
        if (config.apiKey.isNotBlank()) builder.header("Authorization", "Bearer ${config.apiKey}")

        val request = builder.build()
        return http.newCall(request).executeCancellable { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("Custom AI HTTP ${resp.code}: ${raw.take(200)}")
            val root = json.parseToJsonElement(raw)
            val path = config.responsePath ?: "text"
            val text = readPath(root, path).orEmpty()
            val cleaned = AiPrompt.sanitizeOutput(text)
            if (task is AiTask.TagSuggestion) AiResult(cleaned, AiPrompt.parseTags(cleaned))
            else AiResult(cleaned)
        }
    }

    /** Walks a dot-separated path (object keys and integer array indices) into the JSON tree. */
    private fun readPath(root: JsonElement, path: String): String? {
        var cur: JsonElement? = root
        for (seg in path.split('.')) {
            cur = when (val c = cur) {
                is JsonObject -> c[seg]
                is JsonArray -> seg.toIntOrNull()?.let { c.getOrNull(it) }
                else -> null
            } ?: return null
        }
        return when (val c = cur) {
            is JsonPrimitive -> c.contentOrNull
            is JsonElement -> c.toString()
            null -> null
        }
    }
}
