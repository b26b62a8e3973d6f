package com.evtalio.app.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object MonitorCodec {
    /**
     * Stored JSON with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(LocalMonitor.serializer())

    fun encode(monitors: List<LocalMonitor>): String = json.encodeToString(serializer, monitors)

    /** Blank or malformed JSON means no monitors (never a crash). */
    fun decode(raw: String?): List<LocalMonitor> = if (raw.isNullOrBlank()) {
        emptyList()
    } else {
        try {
            // One bad entry fails the whole decode, so the result is an empty list rather than a
            // partial one.
            json.decodeFromString(serializer, raw)
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Next monitor id: one past the highest among [existing].
     */
    fun nextId(existing: List<LocalMonitor>): Long = (existing.maxOfOrNull { it.id } ?: 0L) + 1L
}
