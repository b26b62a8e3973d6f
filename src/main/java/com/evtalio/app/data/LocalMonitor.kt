package com.evtalio.app.data

import com.evtalio.core.geo.SearchLocation
import kotlinx.serialization.Serializable

/**
 * A saved niche+city scan that runs at [timeOfDay], optionally queueing
 * e-mails for newly found leads when [autoQueueEmails] is set.
 */
@Serializable
data class LocalMonitor(
    val id: Long,
    val niche: String,
    val city: String,
    val state: String = "",
    val country: String = "",
    val countryCode: String = "",
    val areaId: Long? = null,
    val bbox: List<Double>? = null,
    val timeOfDay: String = "09:00", // HH:mm
    val sources: String = "osm",     // comma-joined set
    val enabled: Boolean = true,
    val createdAt: Long = 0,
    val lastRunAt: Long = 0,
    val lastNew: Int = 0,
    val lastError: String = "",
    val autoQueueEmails: Boolean = false
) {
    /**
     * Rebuilt from the stored fields on every read, never cached.
     */
    val location: SearchLocation
        get() = SearchLocation(city, state, country, countryCode, areaId, bbox)

    val locationLabel: String get() = location.label

    /**
     * Blank or whitespace-only entries are dropped and duplicates merge, so " osm, ,web,osm" gives
     * {osm, web}; an empty or all-blank string falls back to {osm}.
     */
    val sourceSet: Set<String>
        get() = sources.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            .ifEmpty { setOf("osm") }
}
