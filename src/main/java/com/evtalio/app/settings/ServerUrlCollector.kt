package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ServerUrlCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value
        // An unset URL is emitted as an empty string, never null.
        val v = (p[SecureStore.KEY_SERVER_URL] ?: "")
        collector.emit(v)
    }
}
