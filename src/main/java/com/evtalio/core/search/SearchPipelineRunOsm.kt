package com.evtalio.core.search

import com.evtalio.core.model.GeocodeResult
import com.evtalio.core.model.SearchProgress
import com.evtalio.core.model.SearchRequest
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
