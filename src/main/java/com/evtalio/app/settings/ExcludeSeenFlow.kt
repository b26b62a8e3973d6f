/*
 * Each collect call collects the upstream preferences again through a fresh ExcludeSeenCollector
 * that wraps that call's collector.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExcludeSeenFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ExcludeSeenCollector(collector))
    }
}
