/*
 * Each collect starts its own upstream collection, passing every preferences snapshot through an
 * AiBaseUrlCollector that maps it to a base URL.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AiBaseUrlFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AiBaseUrlCollector(collector))
    }
}
