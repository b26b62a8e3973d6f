/*
 * Stores the server URL exactly as given, without trimming or checks.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveServerUrl(v: String) {
    this[SecureStore.KEY_SERVER_URL] = v
}
