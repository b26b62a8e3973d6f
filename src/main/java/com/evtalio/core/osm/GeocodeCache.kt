/*
 * Caches geocoding results in memory for concurrent callers; get and put build the same key, so a
 * hit needs city, state and country to match after trimming and lowercasing.
 */
package com.evtalio.core.osm

import com.evtalio.core.model.GeocodeResult
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers geocoded cities in memory, keyed by city, state and country code
 * (trimmed and lowercased).
 */
class GeocodeCache {
    private val map = ConcurrentHashMap<String, GeocodeResult>()

    fun get(city: String, countryCode: String? = null, state: String? = null): GeocodeResult? =
        map[key(city, countryCode, state)]

    fun put(city: String, result: GeocodeResult, countryCode: String? = null, state: String? = null) {
        map[key(city, countryCode, state)] = result
    }

    fun clear() = map.clear()

    /**
     * A null state or country becomes empty, so (" Paris ", country "FR", no state) gives
     * "paris||fr".
     */
    private fun key(city: String, countryCode: String?, state: String?): String =
        listOf(city, state.orEmpty(), countryCode.orEmpty())
            .joinToString("|") { it.trim().lowercase() }
}
