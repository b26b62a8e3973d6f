/*
 * Preferences edit block that stores the given JSON text under the local monitors key, overwriting
 * any previous value.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class WriteLocalMonitorsBlock(private val json: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
        mutablePreferences[SecureStore.KEY_LOCAL_MONITORS] = json
    }
}
