/*
 * Forwards the KEY_WEB_FALLBACK string for each preferences snapshot and emits an empty string
 * instead of null when the key is absent.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WebFallbackCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SecureStore.KEY_WEB_FALLBACK] ?: "")
    }
}
