/*
 * Turns each preferences snapshot into one Boolean for the wrapped collector, so stored strings
 * such as "true", "" or "no" all emit true.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RequireContactCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Default ON: anything but an explicit "false".
        collector.emit(value[SecureStore.KEY_REQUIRE_CONTACT] != "false")
    }
}
