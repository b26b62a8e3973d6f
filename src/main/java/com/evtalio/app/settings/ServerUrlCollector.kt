/*
 * Emits the stored server URL for each snapshot unchanged, or an empty string when the key is
 * absent.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ServerUrlCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SecureStore.KEY_SERVER_URL] ?: "")
    }
}
