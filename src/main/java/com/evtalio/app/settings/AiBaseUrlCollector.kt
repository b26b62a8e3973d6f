/*
 * Emits the stored AI base URL downstream for each preferences snapshot, substituting a fixed
 * default only when the key is absent.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AiBaseUrlCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SecureStore.KEY_AI_BASE] ?: "https://generativelanguage.googleapis.com/v1beta")
    }
}
