package com.evtalio.core.search

import com.evtalio.core.model.SearchProgress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.ProducerScope

/**
 * Moves the tracker (the step label when [step] and [label] are given, the part when [part] and
 * [value] are given), refreshes its counts and sends [p] with the overall fraction and status.
 * Not suspending, since progress lambdas call it: the event goes out with trySend. A null [p]
 * only updates the tracker.
 */
internal fun progress(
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
    p: SearchProgress?,
    step: Int? = null,
    label: String? = null,
    part: StepTracker.Part? = null,
    value: Float? = null,
) {
    val event = synchronized(progressLock) {
        if (step != null && label != null) tracker.label(step, label)
        val fraction = if (part != null && value != null) tracker.set(part, value) else tracker.fraction()
        tracker.counts(
            mapCount.get(), webCount.get(), placesCount.get(), crawled.get(),
            osmScanned.get() + webScanned.get() + placesScanned.get(),
        )
        p?.let { SearchEvent.Progress(it, fraction, tracker.status()) }
    }
    if (event != null) sink.trySend(event)
}
