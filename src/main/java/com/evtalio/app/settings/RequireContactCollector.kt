package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one Boolean for every Preferences snapshot, so the same value can repeat when other keys
 * change.
 */
class RequireContactCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value
        // Default ON: anything but an explicit "false".
        val v = (p[SecureStore.KEY_REQUIRE_CONTACT] != "false")
        collector.emit(v)
    }
}
