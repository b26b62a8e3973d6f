/*
 * Presents a LeadEntity list flow as a Lead list flow, mapping emissions with
 * RunServerSearchCollector.
 */
package com.evtalio.app.data

import com.evtalio.core.model.Lead
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun RunServerSearchFlow(source: Flow<List<LeadEntity>>): Flow<List<Lead>> = object : Flow<List<Lead>> {
    override suspend fun collect(collector: FlowCollector<List<Lead>>) {
        // Every collect call starts a new collection of source.
        source.collect(RunServerSearchCollector(collector))
    }
}
