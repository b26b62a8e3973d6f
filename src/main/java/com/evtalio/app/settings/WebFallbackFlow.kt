/*
 * Turns a preferences flow into a String flow: each collect starts a new collection of the source
 * and passes every snapshot through WebFallbackCollector.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WebFallbackFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(WebFallbackCollector(collector))
    }
}
