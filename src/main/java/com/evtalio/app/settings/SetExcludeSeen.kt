/*
 * Stores the exclude-seen flag as the text "true" or "false".
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setExcludeSeen(v: Boolean) {
    this[SecureStore.KEY_EXCLUDE_SEEN] = v.toString()
}
