/*
 * Maps each preferences snapshot to a Boolean: true only when KEY_USE_FIRECRAWL holds exactly
 * "true", so a missing key or "TRUE" gives false.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UseFirecrawlCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SecureStore.KEY_USE_FIRECRAWL] == "true")
    }
}
