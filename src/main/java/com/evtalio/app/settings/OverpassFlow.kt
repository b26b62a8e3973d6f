/*
 * Each collect runs the upstream preferences flow through an OverpassCollector, so subscribers
 * receive one endpoint string per snapshot.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OverpassFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(OverpassCollector(collector))
    }
}
