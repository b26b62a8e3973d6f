package com.evtalio.core.ai

/**
 * type is matched case-insensitively by AiProviderFactory.create. Any other value makes it throw.
 */
data class AiProviderConfig(
    val type: String, // "openai_compatible" | "gemini" | "anthropic" | "custom"
    val baseUrl: String,
    val model: String,
    val apiKey: String,
    val headersJson: String? = null, // custom: extra headers
    val bodyTemplate: String? = null, // custom: request body template
    val responsePath: String? = null, // custom: path to the response text
    /** Let this provider's URL point at a private/LAN or http address. Off by default. */
    val allowPrivateUrl: Boolean = false,
)
