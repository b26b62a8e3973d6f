package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Enregistre l'adresse de contact sans espaces autour. */
internal fun MutablePreferences.saveContactEmail(v: String) {
    // Whitespace-only input is stored as an empty string, not removed.
    this[SecureStore.KEY_CONTACT_EMAIL] = v.trim()
}
