/*
 * Picks the provider adapter that matches the config's type and supplies a default HTTP client.
 */
package com.evtalio.core.ai

import com.evtalio.core.http.ResilientDns
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object AiProviderFactory {
    /**
     * Type matching ignores case, and an unknown type throws IllegalStateException. Without an
     * explicit client, each call builds a new one with a 20 s connect timeout and a 60 s read
     * timeout.
     */
    fun create(config: AiProviderConfig, http: OkHttpClient = defaultHttp()): AiProvider =
        when (config.type.lowercase()) {
            "openai_compatible" -> OpenAiCompatibleAdapter(config, http)
            "gemini" -> GeminiAdapter(config, http)
            "anthropic" -> AnthropicAdapter(config, http)
            "custom" -> CustomAdapter(config, http)
            else -> error("Unknown AI provider type: ${config.type}")
        }

    fun defaultHttp(): OkHttpClient =
        OkHttpClient.Builder()
            .dns(ResilientDns.shared)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
}
