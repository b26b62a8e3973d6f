package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

public class SecureStoreFlow5Collector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    public override suspend fun emit(value: Preferences) {
        // An absent key yields "gemini"; any stored value, even empty, passes through unchanged.
        downstream.emit(value[SecureStore.KEY_AI_TYPE] ?: "gemini")
    }
}
