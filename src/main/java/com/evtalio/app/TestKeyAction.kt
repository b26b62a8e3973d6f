/*
 * Tests one provider's key under the store's current mode and marks that provider busy while the
 * test runs. The string returned by the test, or the failure text, becomes that provider's
 * message.
 */
package com.evtalio.app

import androidx.compose.runtime.MutableState
import com.evtalio.app.data.KeyManager
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.SettingsUiState
import com.evtalio.core.websearch.ProviderId
import kotlinx.coroutines.flow.first

internal class TestKeyAction(
    private val id: ProviderId,
    private val keyManager: KeyManager,
    private val store: SecureStore,
    private val settingsState: MutableState<SettingsUiState>,
) {
    suspend operator fun invoke() {
        settingsState.value = settingsState.value.copy(keyBusy = id)
        val msg = try {
            keyManager.test(store.mode.first(), id)
        } catch (e: Exception) { "Test failed: ${e.message}" }
        settingsState.value = settingsState.value.copy(
            keyBusy = null,
            keyMessages = settingsState.value.keyMessages + (id to msg),
        )
        // Reloads only after the busy flag is cleared and the message is set, and does so on both
        // outcomes.
        reloadWeb(keyManager, store, settingsState)
    }
}
