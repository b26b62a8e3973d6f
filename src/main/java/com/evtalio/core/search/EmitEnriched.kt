package com.evtalio.core.search

import com.evtalio.core.model.Lead
import com.evtalio.core.model.SearchRequest
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Hands on a lead the crawl changed. A crawled contact can put it on the Do-Not-Contact list or
 * match a lead seen before: then it is counted and removed; otherwise it replaces its emitted
 * version. The counters come in the crawl stage's order: map, places, web.
 */
internal suspend fun emitEnriched(
    gate: Mutex,
    fresh: LinkedHashMap<String, Lead>,
    request: SearchRequest,
    skippedDnc: Ref.IntRef,
    skippedSeenFinal: Ref.IntRef,
    sink: ProducerScope<SearchEvent>,
    mapCount: AtomicInteger,
    placesCount: AtomicInteger,
    webCount: AtomicInteger,
    progressLock: Any,
    tracker: StepTracker,
    crawled: AtomicInteger,
    osmScanned: AtomicInteger,
    webScanned: AtomicInteger,
    placesScanned: AtomicInteger,
    lead: Lead,
) {
    val removed = gate.withLock {
        val drop = when {
            request.dnc?.blocks(lead) == true -> { skippedDnc.element++; true }
            request.seen?.contains(lead) == true -> { skippedSeenFinal.element++; true }
            else -> false
        }
        if (drop) fresh.remove(lead.sourceId) else fresh[lead.sourceId] = lead
        drop
    }
    sink.send(if (removed) SearchEvent.Removed(listOf(lead.sourceId)) else SearchEvent.Enriched(listOf(lead)))
}
