/*
 * Writes the given string unchanged under the overpass key, untrimmed.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveOverpass(v: String) {
    this[SecureStore.KEY_OVERPASS] = v
}
