/*
 * Hands the given country code unchanged to the secure store's saveLastCountry call.
 */
package com.evtalio.app

import com.evtalio.app.settings.SecureStore

internal suspend fun saveLastCountry(
    store: SecureStore,
    code: String,
) {
    store.saveLastCountry(code)
}
