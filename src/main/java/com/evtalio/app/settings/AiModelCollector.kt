package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class SecureStoreFlow7Collector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    public override suspend fun emit(value: Preferences) {
        // An absent key yields the default model name; a stored blank value is emitted unchanged.
        downstream.emit(value[SecureStore.KEY_AI_MODEL] ?: "gemini-3.5-flash-lite")
    }
}
