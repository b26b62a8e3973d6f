/*
 * Deletes the KEY_AI_KEY_ENC entry, exactly as migrateLegacyAiKey does.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.removeAiKeyEnc() {
    remove(SecureStore.KEY_AI_KEY_ENC)
}
