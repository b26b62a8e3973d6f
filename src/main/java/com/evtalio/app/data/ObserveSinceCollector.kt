/*
 * Converts each incoming LeadEntity list to Lead models for downstream.
 */
package com.evtalio.app.data

import com.evtalio.core.model.Lead
import kotlinx.coroutines.flow.FlowCollector

class ObserveSinceCollector<T>(
    private val downstream: FlowCollector<List<Lead>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Erasure means only the List type is checked here.
        @Suppress("UNCHECKED_CAST")
        val entities = value as List<LeadEntity>
        downstream.emit(entities.map { it.toLead() })
    }
}
