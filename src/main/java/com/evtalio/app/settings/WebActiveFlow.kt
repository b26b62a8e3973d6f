/*
 * Maps each upstream Preferences snapshot to the stored web-active string, emitting an empty
 * string when the key is absent.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WebActiveFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(WebActiveFlowCollector(collector))
    }
}
