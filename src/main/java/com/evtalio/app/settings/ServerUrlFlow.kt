/*
 * Each collect starts a fresh collection of the upstream preferences flow and hands every snapshot
 * to a ServerUrlCollector wrapped around the caller's collector.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerUrlFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ServerUrlCollector(collector))
    }
}
