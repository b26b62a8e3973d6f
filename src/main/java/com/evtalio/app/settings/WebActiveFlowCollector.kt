package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored web-active value, or an empty string when none is stored.
class WebActiveFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key and a stored empty string both reach downstream as the empty string.
        downstream.emit(value[SecureStore.KEY_WEB_ACTIVE] ?: "")
    }
}
