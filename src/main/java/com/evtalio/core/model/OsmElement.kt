/*
 * Holds one serializable OSM element and derives from its type and id a source key and a map page
 * address.
 */
package com.evtalio.core.model

import kotlinx.serialization.Serializable

/** Один элемент OSM. */
@Serializable
data class OsmElement(
    val type: String,
    val id: Long,
    val tags: Map<String, String> = emptyMap(),
    val lat: Double? = null,
    val lon: Double? = null,
) {
    /**
     * For type "node" and id 42 this returns "node/42".
     */
    fun sourceId(): String = "$type/$id"
    fun osmUrl(): String = "https://www.openstreetmap.org/$type/$id"
}
