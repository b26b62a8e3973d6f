/*
 * Each collect runs the upstream preferences flow through a ContactEmailCollector, yielding one
 * contact address per preferences snapshot.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactEmailFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ContactEmailCollector(collector))
    }
}
