/*
 * Runs the web search branch inside the stream. The branch gets a progress callback reported as
 * step 2 under the WEB part, a stop check that reads limitHit, and a batch callback that passes
 * each source, label and leads to webJobResult with the shared map, lock and counters. After the
 * branch returns, its result is stored and each of its warnings is emitted. One more warning is
 * added when nothing was found, and the WEB part is reported complete. webFinished is completed
 * whether the search returns, throws or is cancelled.
 */
package com.evtalio.core.search

import com.evtalio.core.model.Lead
import com.evtalio.core.model.SearchProgress
import com.evtalio.core.model.SearchRequest
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex

/**
 * Runs the web branch as step 2, streaming progress under the WEB part and handing results to the
 * shared handler.
 */
internal suspend fun SearchPipeline.runWebJob(
    request: SearchRequest,
    fresh: LinkedHashMap<String, Lead>,
    webFinished: CompletableDeferred<Unit>,
    progressLock: Any,
    tracker: StepTracker,
    mapCount: AtomicInteger,
    webCount: AtomicInteger,
    placesCount: AtomicInteger,
    crawled: AtomicInteger,
    osmScanned: AtomicInteger,
    webScanned: AtomicInteger,
    placesScanned: AtomicInteger,
    sink: ProducerScope<SearchEvent>,
    limitHit: CompletableDeferred<Unit>,
    gate: Mutex,
    target: Int,
    skippedDnc: Ref.IntRef,
    skippedSeenFinal: Ref.IntRef,
) {
    // The finally block guarantees that webFinished completes on every exit path.
    try {
        // The stop check polls limitHit, so the branch can stop once the target is met. A null
        // webBranch throws here.
        val result =
            webBranch!!.search(
                request,
                { p ->
                    progress(
                        progressLock,
                        tracker,
                        mapCount,
                        webCount,
                        placesCount,
                        crawled,
                        osmScanned,
                        webScanned,
                        placesScanned,
                        sink,
                        p,
                        step = 2,
                        label = p.message,
                        part = StepTracker.Part.WEB,
                        value = p.phaseFraction,
                    )
                },
                { limitHit.isCompleted },
                { source, label, leads ->
                    webJobResult(
                    gate,
                    this,
                    request,
                    fresh,
                    target,
                    sink,
                    limitHit,
                    skippedDnc,
                    progressLock,
                    tracker,
                    mapCount,
                    webCount,
                    placesCount,
                    crawled,
                    osmScanned,
                    webScanned,
                    placesScanned,
                    skippedSeenFinal,
                    source, label, leads,
                ) },
            )
        // stream reads this field when it builds Done; it is set only after a successful search,
        // so a failed branch leaves it null.
        lastWebResult = result

        // Warnings are sent as "warn" progress events without a step or part.
        for (warning in result.warnings) {
            progress(
                progressLock,
                tracker,
                mapCount,
                webCount,
                placesCount,
                crawled,
                osmScanned,
                webScanned,
                placesScanned,
                sink,
                SearchProgress("warn", message = warning),
            )
        }
        // The no-results warning is added only when the branch returned neither leads nor
        // warnings.
        if (result.leads.isEmpty() && result.warnings.isEmpty()) {
            progress(
                progressLock,
                tracker,
                mapCount,
                webCount,
                placesCount,
                crawled,
                osmScanned,
                webScanned,
                placesScanned,
                sink,
                SearchProgress("warn", message = "Web search ran but found no matching businesses for '${request.niche}' in '${request.city}'."),
            )
        }

        // fresh is shared with the OSM job, so this count covers all leads emitted so far, not
        // only web leads.
        progress(
            progressLock,
            tracker,
            mapCount,
            webCount,
            placesCount,
            crawled,
            osmScanned,
            webScanned,
            placesScanned,
            sink,
            SearchProgress("web_done", fresh.size, "Web search finished"),
            part = StepTracker.Part.WEB,
            value = 1f,
        )
    } finally {
        // Runs after a success, a failure or a cancellation alike.
        webFinished.complete(Unit)
    }
}
