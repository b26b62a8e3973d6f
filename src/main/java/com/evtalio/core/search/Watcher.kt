package com.evtalio.core.search

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/** When the limit trips, cancel the in-flight fan-outs. */
internal suspend fun watcher(
    limitHit: CompletableDeferred<Unit>,
    osmJob: Deferred<Any>?,
    webJob: Deferred<Unit>?,
) {
    // If the limit never trips, this stays suspended until it is cancelled.
    limitHit.await()
    osmJob?.cancel()
    webJob?.cancel()
}
