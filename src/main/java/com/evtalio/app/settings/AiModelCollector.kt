/*
 * Emits the stored AI model name for each preferences snapshot, falling back to a fixed default
 * model when the key is absent.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AiModelCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SecureStore.KEY_AI_MODEL] ?: "gemini-3.5-flash-lite")
    }
}
