package com.evtalio.core.search

import com.evtalio.core.model.Lead
import com.evtalio.core.model.SearchProgress
import com.evtalio.core.model.SearchRequest
import com.evtalio.core.model.Sources
import com.evtalio.core.normalize.hasRealWebsite
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Admits one batch of [source] leads into [fresh]: Do-Not-Contact and already-seen leads are
 * counted and dropped, and with requireContact so is a lead without contact that no crawl can
 * still fill; a source id already emitted is not emitted again. Stops at the [target] and then
 * completes [limitHit]. The admitted leads go out as one Batch, followed by progress.
 */
internal suspend fun emitBatch(
    gate: Mutex,
    pipeline: SearchPipeline,
    request: SearchRequest,
    fresh: LinkedHashMap<String, Lead>,
    target: Int,
    sink: ProducerScope<SearchEvent>,
    limitHit: CompletableDeferred<Unit>,
    skippedDnc: Ref.IntRef,
    progressLock: Any,
    tracker: StepTracker,
    mapCount: AtomicInteger,
    webCount: AtomicInteger,
    placesCount: AtomicInteger,
    crawled: AtomicInteger,
    osmScanned: AtomicInteger,
    webScanned: AtomicInteger,
    placesScanned: AtomicInteger,
    skippedSeenFinal: Ref.IntRef,
    source: String,
    label: String,
    leads: List<Lead>,
) {
    val kind = source.substringBefore(':')
    val admitted = gate.withLock {
        val out = mutableListOf<Lead>()
        for (lead in leads) {
            if (target > 0 && fresh.size >= target) break
            if (request.dnc?.blocks(lead) == true) { skippedDnc.element++; continue }
            if (request.seen?.contains(lead) == true) { skippedSeenFinal.element++; continue }
            if (request.requireContact && !lead.hasContact &&
                !(request.crawlWebsites && lead.origin != Sources.WEB && lead.hasRealWebsite())
            ) continue
            if (fresh.containsKey(lead.sourceId)) continue
            fresh[lead.sourceId] = lead
            out += lead
        }
        if (target > 0 && fresh.size >= target) limitHit.complete(Unit)
        out
    }
    when (kind) {
        Sources.OSM -> { osmScanned.addAndGet(leads.size); mapCount.addAndGet(admitted.size) }
        Sources.PLACES -> { placesScanned.addAndGet(leads.size); placesCount.addAndGet(admitted.size) }
        else -> { webScanned.addAndGet(leads.size); webCount.addAndGet(admitted.size) }
    }
    if (admitted.isNotEmpty()) sink.send(SearchEvent.Batch(source, label, admitted, totalFound = fresh.size))
    progress(
        progressLock, tracker, mapCount, webCount, placesCount, crawled, osmScanned, webScanned, placesScanned, sink,
        SearchProgress(kind, fresh.size, "$label: ${admitted.size} new"),
    )
}
