/*
 * Adapts upstream Preferences into a String flow by passing each snapshot through an
 * AiModelCollector created anew for every collection.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialFlowMap7(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AiModelCollector(collector))
    }
}
