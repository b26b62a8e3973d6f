package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Mémorise le dernier code pays, sans espaces et en majuscules. */
internal fun MutablePreferences.saveLastCountry(code: String) {
    // uppercase() ignores the device locale, so " fr " always becomes "FR".
    this[SecureStore.KEY_LAST_COUNTRY] = code.trim().uppercase()
}
