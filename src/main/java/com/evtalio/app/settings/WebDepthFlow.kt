/*
 * Turns a preferences flow into an Int flow by sending each source snapshot through
 * WebDepthCollector, so collectors receive only values from 1 to 5.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WebDepthFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(WebDepthCollector(collector))
    }
}
