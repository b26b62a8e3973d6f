package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WebDepthCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing or non-numeric depth defaults to 4; stored values are clamped to 1..5.
        val r = value[SecureStore.KEY_WEB_DEPTH]?.toIntOrNull()?.coerceIn(1, 5) ?: 4
        // Example: stored "9" emits 5, "0" emits 1, "abc" emits 4.
        downstream.emit(r)
    }
}
