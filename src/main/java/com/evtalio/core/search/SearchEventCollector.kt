/*
 * Routes collected search events: progress goes to the callback, and a Done event's leads go into
 * the shared reference the caller reads afterwards.
 */
package com.evtalio.core.search

import com.evtalio.core.model.Lead
import com.evtalio.core.model.SearchProgress
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SearchEventCollector(
    private val onProgress: (SearchProgress) -> Unit,
    private val merged: Ref.ObjectRef<List<Lead>>,
) : FlowCollector<SearchEvent> {
    override suspend fun emit(value: SearchEvent) {
        // Other events are ignored, and each Done replaces the stored leads.
        when (value) {
            is SearchEvent.Progress -> onProgress(value.progress)
            is SearchEvent.Done -> merged.element = value.leads
            else -> Unit
        }
    }
}
