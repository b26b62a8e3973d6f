/*
 * Emits KEY_WEB_CAP as an Int for each snapshot: missing or non-numeric text gives 0, negatives
 * clamp to 0, so "-3" becomes 0 and "7" stays 7.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WebCapCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SecureStore.KEY_WEB_CAP]?.toIntOrNull()?.coerceAtLeast(0) ?: 0)
    }
}
