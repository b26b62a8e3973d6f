/*
 * Makes the same setRequireContact store call as setRequireContact, with the flag unchanged.
 */
package com.evtalio.app

import com.evtalio.app.settings.SecureStore

internal suspend fun setRequireContactAgain(
    store: SecureStore,
    value: Boolean,
) {
    store.setRequireContact(value)
}
