/*
 * Turns a preferences flow into a Boolean flow: each collect starts a new collection of the source
 * and passes every snapshot through UsePlacesCollector.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UsePlacesFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(UsePlacesCollector(collector))
    }
}
