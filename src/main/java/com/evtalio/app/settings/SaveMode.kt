/*
 * Overwrites KEY_MODE with the given string exactly as passed, untrimmed.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveMode(v: String) {
    this[SecureStore.KEY_MODE] = v
}
