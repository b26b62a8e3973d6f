package com.evtalio.core.search

import com.evtalio.core.model.GeocodeResult
import com.evtalio.core.model.Lead
import com.evtalio.core.model.SearchProgress
import com.evtalio.core.model.SearchRequest
import com.evtalio.core.niche.NicheVerifier
import com.evtalio.core.osm.NicheTagResolver
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun SearchPipeline.resolveOsm(
    request: SearchRequest,
    report: (SearchProgress?, Int, String, StepTracker.Part, Float) -> Unit,
    resolving: String,
): Pair<GeocodeResult, NicheTagResolver.Resolution> =
    coroutineScope {
        // Geocoding and tag resolution run concurrently. If either fails, coroutineScope cancels
        // the other and rethrows.
        val geo = async { geoJob(request, report, resolving) }
        val tags = async { tagJob(request, report) }
        geo.await() to tags.await()
    }

/**
 * The map search: location and tags, then Overpass inside the area (the bbox when the area query
 * is empty), then the elements that carry the tags and a name, as leads. Null means no map
 * results because the niche has no map tags and web search goes on without them.
 */
internal suspend fun SearchPipeline.runOsm(
    request: SearchRequest,
    wantWeb: Boolean,
    report: (SearchProgress?, Int, String, StepTracker.Part, Float) -> Unit,
): List<Lead>? {
    val resolving = "Resolving location & category"
    report(SearchProgress("resolve", message = resolving), 1, resolving, StepTracker.Part.RESOLVE, 0f)
    val (geo, resolution) = resolveOsm(request, report, resolving)
    if (resolution.tags.isEmpty()) {
        val why = "No map tags for '${request.niche}'" + (resolution.failure?.let { ": $it" } ?: "")
        if (!wantWeb) error(why)
        report(SearchProgress("warn", message = "$why. Continuing with web search."), 1, resolving, StepTracker.Part.RESOLVE, 1f)
        return null
    }
    val fetching = "Fetching businesses"
    report(
        SearchProgress("osm", message = "Querying map data (${resolution.tags.joinToString(" OR ") { "${it.key}=${it.value}" }})"),
        2, fetching, StepTracker.Part.RESOLVE, 1f,
    )
    val limit = LeadLimit.osmLimit(request.targetLimit, request.seen?.osmCount ?: 0)
    var elements = overpass.query(geo.areaId, resolution.tags, limit)
    val bbox = geo.bbox
    // Some places have no usable area: an empty area query is asked again inside the bbox.
    if (elements.isEmpty() && bbox != null) {
        report(SearchProgress("osm", message = "Area query empty, searching the bounding box"), 2, fetching, StepTracker.Part.MAP, 0.5f)
        elements = overpass.queryBbox(bbox, resolution.tags, limit)
    }
    return elements
        .filter { NicheVerifier.osmMatches(it, resolution.tags) }
        .filterNot { (it.tags["name"] ?: it.tags["name:en"]).isNullOrBlank() }
        .map { SearchPipeline.toLead(it, request) }
}
