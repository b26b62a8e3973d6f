package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored local monitors value, or null when none is stored.
class LocalMonitorsFlowCollector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Every upstream snapshot is forwarded, even when only other keys changed.
        downstream.emit(value[SecureStore.KEY_LOCAL_MONITORS])
    }
}
