/*
 * Overwrites KEY_AI_TYPE alone, leaving base URL and model unchanged.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveAiType(v: String) {
    this[SecureStore.KEY_AI_TYPE] = v
}
