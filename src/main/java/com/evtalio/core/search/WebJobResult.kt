package com.evtalio.core.search

import com.evtalio.core.model.Lead
import com.evtalio.core.model.SearchRequest
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/**
 * Forwards unchanged to emitBatch. source and label name the batch, as osmJob passes "osm" and
 * "Map data". The arguments keep emitBatch's order; swapping two adjacent AtomicInteger or
 * IntRef arguments would still compile.
 */
internal suspend fun webJobResult(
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
): Unit = emitBatch(
    gate, pipeline, request, fresh, target, sink, limitHit, skippedDnc,
    progressLock, tracker, mapCount, webCount, placesCount, crawled, osmScanned, webScanned, placesScanned, skippedSeenFinal,
    source, label, leads,
)
