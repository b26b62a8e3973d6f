package com.evtalio.app.data

import com.evtalio.core.search.SearchEvent
import com.evtalio.core.search.StepStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector for standalone search streams.
 *
 * Applies every event to the persister, handles Progress, Batch and Removed
 * events and updates the Ref holders for live progress.
 */
internal class StandaloneSearchCollector(
    private val persister: StreamPersister,
    private val warnings: MutableList<String>,
    private val onProgress: suspend (String) -> Unit,
    private val onLive: suspend (LiveProgress) -> Unit,
    private val fractionRef: Ref.ObjectRef<Float?>,
    private val statusRef: Ref.ObjectRef<StepStatus?>,
) : FlowCollector<SearchEvent> {
    override suspend fun emit(event: SearchEvent) {
        // Applied first so foundCount read below already includes this event.
        persister.apply(event)
        when (event) {
            is SearchEvent.Progress -> {
                val p = event.progress
                // Progress events with stage "warn" are also kept in warnings.
                if (p.stage == "warn") warnings += p.message
                val fr = event.fraction
                // A null fraction or status keeps the last reported value, so live updates carry
                // it forward.
                if (fr != null) fractionRef.element = fr
                val st = event.status
                if (st != null) statusRef.element = st
                // Every Progress goes to onProgress, even those with blank messages.
                onProgress("${p.stage}: ${p.message}")
                // Blank messages don't update live progress
                if (p.message.isNotBlank()) {
                    onLive(LiveProgress(p.message, persister.foundCount, fractionRef.element, statusRef.element))
                }
            }
            is SearchEvent.Batch ->
                onLive(LiveProgress(event.label, persister.foundCount, fractionRef.element, statusRef.element))

            is SearchEvent.Removed ->
                onLive(LiveProgress("", persister.foundCount, fractionRef.element, statusRef.element))

            else -> Unit    // other events don't update live progress
        }
    }
}
