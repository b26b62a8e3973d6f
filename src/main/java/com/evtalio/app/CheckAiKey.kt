/*
 * Tests an AI provider key and reports the result only through testMessage in the settings state.
 * A typed key wins over the one stored for the current aiType, and the provider is built and
 * queried on the IO dispatcher.
 */
package com.evtalio.app

import androidx.compose.runtime.MutableState
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.SettingsUiState
import com.evtalio.core.ai.AiProviderConfig
import com.evtalio.core.ai.AiProviderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkAiKey(aiKey: String, store: SecureStore, settingsState: MutableState<SettingsUiState>) {
    val key = aiKey.ifBlank { store.readAiKey(settingsState.value.aiType).orEmpty() }
    if (key.isBlank()) {
        settingsState.value = settingsState.value.copy(testMessage = "No API key saved")
        return
    }
    // Cleared first, so a failure never shows the message of an earlier test or save.
    settingsState.value = settingsState.value.copy(testMessage = "")
    val ok = withContext(Dispatchers.IO) {
        try {
            val p = AiProviderFactory.create(AiProviderConfig(settingsState.value.aiType, settingsState.value.aiBaseUrl, settingsState.value.aiModel, key))
            p.testKey()
        } catch (e: Exception) { settingsState.value = settingsState.value.copy(testMessage = e.message ?: "fail"); false }
    }
    // A thrown error keeps the exception's message set in the catch block; only a false result
    // with no message gets the generic text.
    settingsState.value = settingsState.value.copy(
        testMessage = if (ok) "Key OK" else settingsState.value.testMessage.ifBlank { "Key test failed" },
    )
}
