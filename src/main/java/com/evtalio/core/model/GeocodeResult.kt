package com.evtalio.core.model

import kotlinx.serialization.Serializable

/** Geocoding result with OSM identifiers and optional bounding box and coordinates. */
@Serializable
data class GeocodeResult(
    val displayName: String,
    val osmType: String,
    val osmId: Long,
    val areaId: Long,
    val bbox: List<Double>? = null,
    val lat: Double? = null,
    val lon: Double? = null,
)
