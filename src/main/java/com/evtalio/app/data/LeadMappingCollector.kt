/*
 * Converts every element of each emitted entity list with toLead, then forwards the result
 * downstream.
 */
package com.evtalio.app.data

import com.evtalio.core.model.Lead
import kotlinx.coroutines.flow.FlowCollector

class LeadMappingCollector(
    private val collector: FlowCollector<List<Lead>>,
) : FlowCollector<List<LeadEntity>> {
    override suspend fun emit(value: List<LeadEntity>) {
        // Element order is preserved.
        collector.emit(value.map { it.toLead() })
    }
}
