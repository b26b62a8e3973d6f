/*
 * Stores the require-contact flag as the text "true" or "false".
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setRequireContact(v: Boolean) {
    this[SecureStore.KEY_REQUIRE_CONTACT] = v.toString()
}
