/*
 * Emits the stored AI type string for each preferences snapshot, or a fixed default type when the
 * key is absent.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AiTypeCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SecureStore.KEY_AI_TYPE] ?: "gemini")
    }
}
