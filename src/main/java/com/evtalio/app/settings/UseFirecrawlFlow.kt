/*
 * Turns a preferences flow into a Boolean flow: each collect starts a new collection of the source
 * and passes every snapshot through UseFirecrawlCollector.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UseFirecrawlFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(UseFirecrawlCollector(collector))
    }
}
