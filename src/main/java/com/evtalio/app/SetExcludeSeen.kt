/*
 * Hands the flag unchanged to the secure store's setExcludeSeen call.
 */
package com.evtalio.app

import com.evtalio.app.settings.SecureStore

internal suspend fun setExcludeSeen(
    store: SecureStore,
    value: Boolean,
) {
    store.setExcludeSeen(value)
}
