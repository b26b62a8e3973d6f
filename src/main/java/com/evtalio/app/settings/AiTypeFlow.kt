/*
 * Each collect runs the upstream preferences flow through an AiTypeCollector, so subscribers
 * receive one AI type string per snapshot.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AiTypeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AiTypeCollector(collector))
    }
}
