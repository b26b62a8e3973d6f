/*
 * Each collect runs the upstream preferences flow through an AiModelCollector, so subscribers
 * receive one model name per snapshot.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AiModelFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AiModelCollector(collector))
    }
}
