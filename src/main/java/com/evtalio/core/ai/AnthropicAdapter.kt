/*
 * Sends one AI task to a Messages-style HTTP endpoint and returns its text. generate builds the
 * prompt through AiPrompt and posts it as a single user message. It runs the call through
 * executeCancellable, joins every text part of the reply, sanitizes the result and, for tag
 * suggestions only, also parses tags. testKey reuses generate with a fixed pitch task, so a key
 * passes whenever non-blank text comes back.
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
 * Anthropic Messages API.
 *   POST {baseUrl}/v1/messages
 *   x-api-key: <key>   (+ anthropic-version)
 *   body: {model, max_tokens, messages:[{role:"user", content:<prompt>}]}
 *   response text: content[].text
 */
class AnthropicAdapter(
    private val config: AiProviderConfig,
    private val http: OkHttpClient,
) : AiProvider {

    /**
     * ignoreUnknownKeys lets replies carry extra fields without failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val media = "application/json; charset=utf-8".toMediaType()

    override suspend fun testKey(): Boolean =
        generate(AiTask.Pitch(businessName = "test", category = "", city = "Karachi")).text.isNotBlank()

    override suspend fun generate(task: AiTask): AiResult {
        val base = config.baseUrl.trimEnd('/')
        val url = "$base/v1/messages"

        val body = buildJsonObject {
            put("model", config.model)
            // This caps the reply length in tokens, and the same cap applies to every task.
            put("max_tokens", 512)
            putJsonArray("messages") {
                addJsonObject {
                    put("role", "user")
                    put("content", AiPrompt.forTask(task))
                }
            }
        }

        val request = Request.Builder()
            .url(url)
            .header("x-api-key", config.apiKey)            // Anthropic key auth
            .header("Authorization", "Bearer ${config.apiKey}")
            .header("anthropic-version", "")
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(media))
            .build()

        return http.newCall(request).executeCancellable { resp ->
            val raw = resp.body?.string().orEmpty()
            // A non-2xx response throws with at most 200 characters of the body, which keeps error
            // messages short.
            if (!resp.isSuccessful) error("Anthropic HTTP ${resp.code}: ${raw.take(200)}")
            val root = json.parseToJsonElement(raw).jsonObject
            // Content blocks without a string text field are skipped, and a missing content array
            // yields an empty string rather than an error.
            val text = root["content"]?.jsonArray
                ?.mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull }
                ?.joinToString("\n")
                .orEmpty()
            val cleaned = AiPrompt.sanitizeOutput(text)
            // Only tag suggestions get a parsed tag list; other tasks return text alone.
            if (task is AiTask.TagSuggestion) AiResult(cleaned, AiPrompt.parseTags(cleaned))
            else AiResult(cleaned)
        }
    }
}
