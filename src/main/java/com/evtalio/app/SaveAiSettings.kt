/*
 * Sends the AI provider settings and key to the server, signed with the stored server token.
 */
package com.evtalio.app

import com.evtalio.app.data.RemoteApi
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.SettingsUiState

suspend fun saveAiSettings(store: SecureStore, ui: SettingsUiState, aiKey: String) {
    // With no stored token, error throws IllegalStateException before any request is made.
    val tok = store.readSecret(SecureStore.SecretKind.SERVER_TOKEN) ?: error("Server token missing")
    RemoteApi(ui.serverUrl, tok).saveAiSettings(ui.aiType, ui.aiBaseUrl, ui.aiModel, aiKey)
}
