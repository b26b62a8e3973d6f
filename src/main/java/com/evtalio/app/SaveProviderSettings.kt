/*
 * Saves provider settings for the store's current mode, and reports any exception in a snackbar
 * instead of throwing.
 */
package com.evtalio.app

import androidx.compose.material3.SnackbarHostState
import com.evtalio.app.data.KeyManager
import com.evtalio.app.data.WebSettings
import com.evtalio.app.settings.SecureStore
import kotlinx.coroutines.flow.first

internal suspend fun saveProviderSettings(
    keyManager: KeyManager,
    store: SecureStore,
    ws: WebSettings,
    snack: SnackbarHostState,
) {
    try {
        // first() takes one mode value from the flow, then stops collecting.
        val s = store.mode.first()
        keyManager.saveConfig(s, ws)
    } catch (e: Exception) {
        snack.showSnackbar("Couldn't save provider settings: ${e.message}")
    }
}
