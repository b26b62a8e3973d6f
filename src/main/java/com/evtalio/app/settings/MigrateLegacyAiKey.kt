package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Supprime l'ancienne clé IA chiffrée, sans la relire. */
internal fun MutablePreferences.migrateLegacyAiKey() {
    // Removing an absent key changes nothing, so repeated runs have no further effect.
    remove(SecureStore.KEY_AI_KEY_ENC)
}
