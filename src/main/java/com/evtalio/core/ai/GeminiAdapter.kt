/*
 * Sends one AI task to the Gemini generateContent endpoint and turns the reply into an AiResult.
 * generate builds the URL from the configured base and model and wraps the prompt from
 * AiPrompt.forTask in a single user message. It posts that with the key header, then joins the
 * reply text, sanitizes it and, for tag tasks, parses tags. testKey reuses generate with a small
 * pitch task.
 */
package com.evtalio.core.ai

import com.evtalio.core.http.executeCancellable
import com.evtalio.core.model.AiResult
import com.evtalio.core.model.AiTask
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Gemini generateContent API.
 *   POST {baseUrl}/v1beta/models/{model}:generateContent   (a base URL that already ends in /v1beta is accepted)
 *   x-goog-api-key: <key>
 *   body: {contents:[{role:"user", parts:[{text:<prompt>}]}]}
 *   response text: candidates[0].content.parts[].text
 */
class GeminiAdapter(
    private val config: AiProviderConfig,
    private val http: OkHttpClient,
) : AiProvider {

    private val json = Json { ignoreUnknownKeys = true }
    private val media = "application/json; charset=utf-8".toMediaType()

    /**
     * True only when the reply has text; an HTTP failure throws from generate instead of returning
     * false.
     */
    override suspend fun testKey(): Boolean =
        generate(AiTask.Pitch(businessName = "test", category = "", city = "Karachi")).text.isNotBlank()

    override suspend fun generate(task: AiTask): AiResult {
        val base = config.baseUrl.trimEnd('/').removeSuffix("/v1beta")
        val url = "$base/v1beta/models/${config.model}:generateContent"

        val body = buildJsonObject {
            putJsonArray("contents") {
                addJsonObject {
                    put("role", "user")
                    putJsonArray("parts") { addJsonObject { put("text", AiPrompt.forTask(task)) } }
                }
            }
        }

        val request = Request.Builder()
            .url(url)
            .header("x-goog-api-key", config.apiKey)
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(media))
            .build()

        return http.newCall(request).executeCancellable { resp ->
            val raw = resp.body?.string().orEmpty()
            // The body is read first, so the thrown message carries up to 200 characters of the
            // server's reply.
            if (!resp.isSuccessful) error("Gemini HTTP ${resp.code}: ${raw.take(200)}")
            val root = json.parseToJsonElement(raw).jsonObject
            // Every part of the first candidate is joined; a missing level at any step yields ""
            // rather than an error.
            val text = root["candidates"]?.jsonArray?.firstOrNull()?.jsonObject
                ?.get("content")?.jsonObject?.get("parts")?.jsonArray
                ?.mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull }
                ?.joinToString("")
                .orEmpty()
            val cleaned = AiPrompt.sanitizeOutput(text)
            if (task is AiTask.TagSuggestion) AiResult(cleaned, AiPrompt.parseTags(cleaned))
            else AiResult(cleaned)
        }
    }
}
