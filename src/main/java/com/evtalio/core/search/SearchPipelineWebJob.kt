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
 * Runs the web branch as phase 2, streaming progress under the WEB part and handing results to the
 * shared handler.
 */
internal suspend fun SearchPipeline.runWebJob(
    request: SearchRequest,
    emitted: LinkedHashMap<String, Lead>,
    webFinished: CompletableDeferred<Unit>,
    reportLock: Any,
    tracker: StepTracker,
    osmCount: AtomicInteger,
    webCount: AtomicInteger,
    mapsCount: AtomicInteger,
    enriched: AtomicInteger,
    finalityChecked: AtomicInteger,
    finalityForeclosed: AtomicInteger,
    seenSecondPass: AtomicInteger,
    sink: ProducerScope<SearchEvent>,
    limitReached: CompletableDeferred<Unit>,
    emitMutex: Mutex,
    target: Int,
    newDncSkips: Ref.IntRef,
    seenSecondPassSkips: Ref.IntRef,
) {
    // The finally always completes webFinished, even on failure or cancellation, so waiters are
    // released.
    try {
        // The stop check polls limitReached, so the branch can stop once the target is met. A null
        // webBranch throws here.
        val result =
            webBranch!!.search(
                request,
                { pp ->
                    progress(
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
                        pp,
                        step = 2,
                        label = pp.message,
                        part = StepTracker.Part.WEB,
                        value = pp.phaseFraction,
                    )
                },
                { limitReached.isCompleted },
                { source, label, leads ->
                    webJobResult(
                    emitMutex,
                    this,
                    request,
                    emitted,
                    target,
                    sink,
                    limitReached,
                    newDncSkips,
                    reportLock,
                    tracker,
                    osmCount,
                    webCount,
                    mapsCount,
                    enriched,
                    finalityChecked,
                    finalityForeclosed,
                    seenSecondPass,
                    seenSecondPassSkips,
                    source, label, leads,
                ) },
            )
        lastWebResult = result

        for (warning in result.warnings) {
            progress(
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
                SearchProgress("warn", message = warning),
            )
        }
        // The generic warning is added only when the run gave neither leads nor its own warnings,
        // so an explained empty run gets no second message.
        if (result.leads.isEmpty() && result.warnings.isEmpty()) {
            progress(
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
                SearchProgress("warn", message = "Web search ran but found no matching businesses for '${request.niche}' in '${request.city}'."),
            )
        }

        // emitted is shared with the OSM job, so this count covers all leads emitted so far, not
        // only web leads.
        progress(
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
            SearchProgress("web_done", emitted.size, "Web search finished"),
            part = StepTracker.Part.WEB,
            value = 1f,
        )
    } finally {
        webFinished.complete(Unit)
    }
}
