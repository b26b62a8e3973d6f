package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects the stored preferences to the mode string, defaulting to "standalone". */
class ModeFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Emits for every upstream snapshot, even when the mode itself is unchanged.
        upstream.collect { prefs -> collector.emit(prefs[SecureStore.KEY_MODE] ?: "standalone") }
    }
}
