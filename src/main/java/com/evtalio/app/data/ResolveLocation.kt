package com.evtalio.app.data

import com.evtalio.core.geo.PlaceSuggester
import com.evtalio.core.geo.PlaceSuggestion
import com.evtalio.core.geo.SearchLocation
import java.util.concurrent.CancellationException

/**
 * Fills in the area id of a complete location that has none by asking the
 * place suggester for a matching city. Falls back to the given location when
 * nothing matches or the lookup fails.
 */
suspend fun resolveLocation(location: SearchLocation): SearchLocation {
    // Locations with an area id, or incomplete ones, skip the lookup entirely.
    if (location.areaId != null || !location.isComplete) return location
    // A blank state is passed as null; only a case-insensitive city match with an area id counts.
    val hit: PlaceSuggestion? = try {
        PlaceSuggester()
            .suggest(
                location.city,
                location.countryCode,
                location.state.ifBlank { null },
                5,
                true,
            )
            .firstOrNull { it.city.equals(location.city, ignoreCase = true) && it.areaId != null }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Lookup failures leave the location unchanged.
        null
    }
    if (hit == null) return location
    // Country, state and city stay as given; the match supplies the rest.
    return SearchLocation.from(location.countryCode, location.state, location.city, hit)
}
