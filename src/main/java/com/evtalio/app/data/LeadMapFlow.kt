/*
 * Turns a flow of entity lists into a flow of lead lists.
 */
package com.evtalio.app.data

import com.evtalio.core.model.Lead
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LeadMapFlow(
    private val source: Flow<List<LeadEntity>>,
) : Flow<List<Lead>> {
    override suspend fun collect(collector: FlowCollector<List<Lead>>) {
        // Each emitted list is mapped once, and only while this flow is being collected.
        source.collect(LeadMappingCollector(collector))
    }
}
