/*
 * Hands the flag unchanged to the secure store's setRequireContact call.
 */
package com.evtalio.app

import com.evtalio.app.settings.SecureStore

internal suspend fun setRequireContact(
    store: SecureStore,
    value: Boolean,
) {
    store.setRequireContact(value)
}
