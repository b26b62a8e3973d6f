package com.evtalio.core.search

import com.evtalio.core.model.Lead
import com.evtalio.core.model.SearchRequest
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Runs the OSM and web searches concurrently in this scope, sharing the counters, the emitted map
 * and the sink, and returns once both have ended.
 */
private suspend fun CoroutineScope.runStreamJobs(
    wantOsm: Boolean,
    wantWeb: Boolean,
    webFinished: CompletableDeferred<Unit>,
    target: Int,
    pipeline: SearchPipeline,
    request: SearchRequest,
    tracker: StepTracker,
    osmUnavailable: Ref.ObjectRef<String?>,
    failureDetail: Ref.ObjectRef<String?>,
    reportLock: Any,
    osmCount: AtomicInteger,
    webCount: AtomicInteger,
    mapsCount: AtomicInteger,
    enriched: AtomicInteger,
    finalityChecked: AtomicInteger,
    finalityForeclosed: AtomicInteger,
    seenSecondPass: AtomicInteger,
    sink: ProducerScope<SearchEvent>,
    emitMutex: Mutex,
    emitted: LinkedHashMap<String, Lead>,
    limitReached: CompletableDeferred<Unit>,
    newDncSkips: Ref.IntRef,
    seenSecondPassSkips: Ref.IntRef,
) {
    val osmJob =
        if (wantOsm) {
            async {
                pipeline.runOsmJob(
                    request,
                    wantWeb,
                    webFinished,
                    tracker,
                    osmUnavailable,
                    failureDetail,
                    reportLock,
                    osmCount,
                    webCount,
                    mapsCount,
                    enriched,
                    finalityChecked,
                    finalityForeclosed,
                    seenSecondPass,
                    sink,
                    emitMutex,
                    emitted,
                    target,
                    limitReached,
                    newDncSkips,
                    seenSecondPassSkips,
                )
            }
        } else {
            null
        }
    val webJob =
        if (wantWeb) {
            async {
                pipeline.runWebJob(
                    request,
                    emitted,
                    webFinished,
                    reportLock,
                    tracker,
                    osmCount,
                    webCount,
                    mapsCount,
                    enriched,
                    finalityChecked,
                    finalityForeclosed,
                    seenSecondPass,
                    sink,
                    limitReached,
                    emitMutex,
                    target,
                    newDncSkips,
                    seenSecondPassSkips,
                )
            }
        } else {
            // With no web job, webFinished is completed here so nothing that waits on it,
            // including the OSM job, is left waiting.
            webFinished.complete(Unit)
            null
        }
    // A watcher is started only for a positive target; with zero or less, nothing cancels the jobs
    // early.
    val limitWatcher =
        if (target > 0) {
            launch { runWatcher(limitReached, osmJob, webJob) }
        } else {
            null
        }

    // A cancellation is swallowed only once limitReached is complete; other failures still
    // propagate.
    osmJob?.joinQuietly(limitReached)
    webJob?.joinQuietly(limitReached)

    // Both jobs are done, so the watcher is no longer needed; left running, it would stay an
    // active child of this scope.
    limitWatcher?.cancel()
}

/**
 * Waits for the job, treating cancellation as expected only when the target limit was reached.
 */
private suspend fun Deferred<*>.joinQuietly(limitReached: CompletableDeferred<Unit>) {
    try {
        await()
    } catch (e: CancellationException) {
        // A cancellation caused by reaching the target limit is expected and swallowed.
        if (!limitReached.isCompleted) {
            throw e
        }
    }
}
