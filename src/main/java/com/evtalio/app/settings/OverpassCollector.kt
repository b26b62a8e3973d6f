/*
 * Emits the stored Overpass endpoint for each preferences snapshot, falling back to a fixed
 * default endpoint when the key is absent.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OverpassCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SecureStore.KEY_OVERPASS] ?: "https://overpass-api.de/api/interpreter")
    }
}
