/*
 * Hands the limit value unchanged to the secure store's saveLastLimit call.
 */
package com.evtalio.app

import com.evtalio.app.settings.SecureStore

internal suspend fun saveLastLimit(
    store: SecureStore,
    limit: Int,
) {
    store.saveLastLimit(limit)
}
