/*
 * Runs the map-data phase of a search and feeds its results into the shared lead stream. Progress
 * from pipeline.runOsm goes to progress with the shared counters, sink and tracker. On success the
 * job reports "osm_done" and waits for webFinished, then hands the listings to emitBatch under the
 * same gate and fresh map the web batch uses. A non-cancellation failure is rethrown when wantWeb
 * is false. Otherwise the reason and detail go into the Ref holders and a "map_unavailable" event
 * is sent, so the search goes on with web results only.
 */
package com.evtalio.core.search

import com.evtalio.core.http.ResilientDns
import com.evtalio.core.model.Lead
import com.evtalio.core.model.SearchProgress
import com.evtalio.core.model.SearchRequest
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/**
 * Returns Any because the null and failure paths return tracker.set's result while the success
 * path returns Unit; watcher holds the job as Deferred<Any>.
 */
internal suspend fun osmJob(
    pipeline: SearchPipeline,
    request: SearchRequest,
    wantWeb: Boolean,
    webFinished: CompletableDeferred<Unit>,
    tracker: StepTracker,
    mapUnavailable: Ref.ObjectRef<String?>,
    mapFailureDetail: Ref.ObjectRef<String?>,
    progressLock: Any,
    mapCount: AtomicInteger,
    webCount: AtomicInteger,
    placesCount: AtomicInteger,
    crawled: AtomicInteger,
    osmScanned: AtomicInteger,
    webScanned: AtomicInteger,
    placesScanned: AtomicInteger,
    sink: ProducerScope<SearchEvent>,
    gate: Mutex,
    fresh: LinkedHashMap<String, Lead>,
    target: Int,
    limitHit: CompletableDeferred<Unit>,
    skippedDnc: Ref.IntRef,
    skippedSeenFinal: Ref.IntRef,
): Any {
    try {
        val osm = pipeline.runOsm(request, wantWeb) { p, step, label, part, value ->
            progress(progressLock, tracker, mapCount, webCount, placesCount, crawled, osmScanned, webScanned, placesScanned, sink, p, step, label, part, value)
        }
        // A null result marks RESOLVE and MAP complete and emits no batch.
        if (osm == null) {
            tracker.set(StepTracker.Part.RESOLVE, 1f)
            return tracker.set(StepTracker.Part.MAP, 1f)
        }
        progress(progressLock, tracker,
            mapCount, webCount, placesCount, crawled, osmScanned, webScanned, placesScanned, sink, SearchProgress("osm_done", osm.size, "Map data: ${osm.size} listings"),
            part = StepTracker.Part.MAP, value = 1f)
        // OSM done. Wait for the web phase (if any) to finish so its leads go first.
        webFinished.await()
        emitBatch(
            gate, pipeline, request, fresh, target, sink, limitHit, skippedDnc,
            progressLock, tracker, mapCount, webCount, placesCount, crawled, osmScanned, webScanned, placesScanned, skippedSeenFinal,
            "osm", "Map data", osm,
        )
        return Unit
    } catch (e: Exception) {
        // Rethrowing first means a cancel from watcher ends the job instead of being reported as
        // map data unavailable.
        if (e is CancellationException) throw e
        // Without web search there is nothing to fall back on.
        if (!wantWeb) throw e
        mapUnavailable.element = SearchPipeline.mapUnavailableReason(e)
        // A message "timeout" with hint h becomes "timeout Cause: h."; with no hint it stays
        // "timeout"; a null message falls back to the exception's simple class name.
        mapFailureDetail.element =
            "${e.message ?: e::class.java.simpleName}${ResilientDns.hint(e.message)?.let { " Cause: $it." } ?: ""}"
        val msg = "Map data unavailable (${mapUnavailable.element}). Continuing with web search."
        progress(progressLock, tracker,
            mapCount, webCount, placesCount, crawled, osmScanned, webScanned, placesScanned, sink, SearchProgress("map_unavailable", message = msg),
            part = StepTracker.Part.MAP, value = 1f)
        return tracker.set(StepTracker.Part.RESOLVE, 1f)
    }
}
