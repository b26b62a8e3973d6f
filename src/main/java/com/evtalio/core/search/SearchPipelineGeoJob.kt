/*
 * Produces the location for a search in one of two ways: it builds the result from the request's
 * stored area fields, or it geocodes the city through Nominatim. Progress is reported only when
 * the lookup runs.
 */
package com.evtalio.core.search

import com.evtalio.core.model.GeocodeResult
import com.evtalio.core.model.SearchProgress
import com.evtalio.core.model.SearchRequest

internal suspend fun SearchPipeline.geoJob(
    request: SearchRequest,
    report: (SearchProgress?, Int, String, StepTracker.Part, Float) -> Unit,
    resolving: String,
): GeocodeResult {
    val areaId = request.areaId
    // A known area id skips geocoding entirely.
    return if (areaId != null) {
        // The stored area is marked as an OSM relation, and the bbox, lat and lon are copied from
        // the request unchanged.
        GeocodeResult(
            displayName = request.locationLabel,
            osmType = "relation",
            osmId = areaId,
            areaId = areaId,
            bbox = request.bbox,
            lat = request.lat,
            lon = request.lon,
        )
    } else {
        // Blank country code, state and country are passed as null rather than as empty strings.
        val result = nominatim.geocodeCity(
            request.city,
            request.countryCode.takeUnless(String::isBlank),
            request.state.takeUnless(String::isBlank),
            request.country.takeUnless(String::isBlank),
        )
        // This reports at 0.5 of the resolve part, since runOsm runs this job alongside tagJob
        // under the same step.
        report(
            SearchProgress(
                stage = "geocode",
                message = "Location found",
            ),
            1,
            resolving,
            StepTracker.Part.RESOLVE,
            0.5f,
        )
        result
    }
}
