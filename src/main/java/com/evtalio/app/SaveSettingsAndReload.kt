/*
 * Saves the edited settings to the secure store, syncs the AI settings to the server when in
 * server mode with a URL set, then publishes a status message and calls reloadWeb.
 */
package com.evtalio.app

import androidx.compose.runtime.MutableState
import com.evtalio.app.data.KeyManager
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.SettingsUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveSettingsAndReload(
    store: SecureStore,
    ui: SettingsUiState,
    aiKey: String,
    token: String,
    settingsState: MutableState<SettingsUiState>,
    keyManager: KeyManager,
) {
    store.saveMode(ui.mode)
    store.saveServerUrl(ui.serverUrl)
    store.saveOverpass(ui.overpassUrl)
    store.saveContactEmail(ui.contactEmail)
    store.saveAiConfig(ui.aiType, ui.aiBaseUrl, ui.aiModel)
    // Blank key or token inputs leave the stored secret as it is.
    if (aiKey.isNotBlank()) store.saveAiKey(ui.aiType, aiKey)
    if (token.isNotBlank()) store.saveSecret(SecureStore.SecretKind.SERVER_TOKEN, token)
    var msg = "Saved"
    if (ui.mode == "server" && ui.serverUrl.isNotBlank()) {
        // A sync failure keeps the local saves and only changes the message.
        try {
            withContext(Dispatchers.IO) { saveAiSettings(store, ui, aiKey) }
            msg = "Saved (also synced to server)"
        } catch (e: Exception) {
            msg = "Saved locally; the server did not accept the model settings: ${e.message}"
        }
    }
    // Update message, version label, web and key messages come from the current state, not from
    // ui.
    settingsState.value = ui.copy(testMessage = msg, updateMessage = settingsState.value.updateMessage, appVersionLabel = settingsState.value.appVersionLabel, web = settingsState.value.web, keyMessages = settingsState.value.keyMessages)
    reloadWeb(keyManager, store, settingsState)
}
