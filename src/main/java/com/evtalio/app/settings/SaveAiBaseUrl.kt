/*
 * Stores the AI base URL as given, untrimmed, unlike saveContactEmail.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveAiBaseUrl(v: String) {
    this[SecureStore.KEY_AI_BASE] = v
}
