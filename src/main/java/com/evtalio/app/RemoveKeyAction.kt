/*
 * Removes one provider's key under the store's current mode and records "Removed" or the failure
 * text as that provider's message. Exceptions are caught, so the state update and the reload still
 * run.
 */
package com.evtalio.app

import androidx.compose.runtime.MutableState
import com.evtalio.app.data.KeyManager
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.SettingsUiState
import com.evtalio.core.websearch.ProviderId
import kotlinx.coroutines.flow.first

internal class RemoveKeyAction(
    private val keyManager: KeyManager,
    private val store: SecureStore,
    private val id: ProviderId,
    private val settingsState: MutableState<SettingsUiState>,
) {
    suspend operator fun invoke() {
        val msg = try {
            keyManager.removeKey(store.mode.first(), id); "Removed"
        } catch (e: Exception) { "Remove failed: ${e.message}" }
        settingsState.value = settingsState.value.copy(
            keyMessages = settingsState.value.keyMessages + (id to msg),
        )
        // Called on both outcomes, after the message has been written.
        reloadWeb(keyManager, store, settingsState)
    }
}
