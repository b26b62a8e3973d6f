/*
 * Stores the limit under an Int-typed key; any value, negatives included, is kept.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveLastLimit(limit: Int) {
    this[SecureStore.KEY_LAST_LIMIT] = limit
}
