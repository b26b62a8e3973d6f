package com.evtalio.core.websearch

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType

/** Minimal JSON helper shared by the providers. */
internal val JSON = Json { ignoreUnknownKeys = true }

internal val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

/** The string content of [key], or null when the key is missing or holds JSON null. */
internal fun JsonObject.str(key: String): String? =
    this[key]?.jsonPrimitive?.contentOrNull

internal fun parseObject(provider: ProviderId, raw: String): JsonObject = try {
    JSON.parseToJsonElement(raw).jsonObject
} catch (e: Exception) {
    // Non-object JSON such as an array or bare string also lands here as BAD_RESPONSE; the
    // underlying exception is not attached.
    throw ProviderException(provider, ErrorKind.BAD_RESPONSE, "${provider.label}: unreadable response")
}
