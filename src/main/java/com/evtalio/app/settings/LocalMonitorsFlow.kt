/*
 * Turns each Preferences snapshot from upstream into the stored local monitors value, emitting
 * null when none is stored.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalMonitorsFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(LocalMonitorsFlowCollector(collector))
    }
}
