package com.evtalio.app.data

import kotlinx.serialization.json.Json

/** JSON boundary for the resumable search. Unknown fields are ignored. */
object SearchSessionCodec {

    /**
     * Stored state with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(state: SearchSessionState): String =
        json.encodeToString(SearchSessionState.serializer(), state)

    /** Blank or undecodable input yields null. */
    fun decode(raw: String?): SearchSessionState? {
        if (raw.isNullOrBlank()) return null
        return try {
            json.decodeFromString(SearchSessionState.serializer(), raw)
        } catch (e: Exception) {
            // Any decoding failure returns null, so corrupt input reads the same as no saved
            // session.
            null
        }
    }
}
