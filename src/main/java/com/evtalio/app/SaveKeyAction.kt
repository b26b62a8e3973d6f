/*
 * Saves one provider's key under the store's current mode while marking that provider busy,
 * reloads the web config, and on success may make the provider active through
 * autoEnableAfterKeySave. The busy flag is cleared and the provider's message is written together
 * in one final update.
 */
package com.evtalio.app

import androidx.compose.runtime.MutableState
import com.evtalio.app.data.KeyManager
import com.evtalio.app.data.autoEnableAfterKeySave
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.SettingsUiState
import com.evtalio.core.websearch.ProviderId
import kotlinx.coroutines.flow.first

/**
 * On a successful save, if autoEnableAfterKeySave returns a result, apply its
 * web config + set the source mode to both, persist them, and show the
 * "searching both" message.
 */
internal class SaveKeyAction(
    private val id: ProviderId,
    private val keyManager: KeyManager,
    private val store: SecureStore,
    private val key: String,
    private val settingsState: MutableState<SettingsUiState>,
    private val sourceMode: MutableState<String>,
) {
    suspend operator fun invoke() {
        settingsState.value = settingsState.value.copy(keyBusy = id)
        // Snapshot taken before the save and reload, so autoEnableAfterKeySave can compare the old
        // web config with the reloaded one.
        val before = settingsState.value.web
        val msg = try {
            keyManager.saveKey(store.mode.first(), id, key)
            "Saved"
        } catch (e: Exception) { "Save failed: ${e.message}" }
        reloadWeb(keyManager, store, settingsState)
        // Success is recognised by the exact "Saved" literal, so the two strings must stay the
        // same.
        val finalMsg = if (msg == "Saved") {
            val auto = autoEnableAfterKeySave(before, settingsState.value.web, id)
            if (auto != null) try {
                val current = settingsState.value.web
                // Skips the config write when the reloaded config already has the same active and
                // fallback providers.
                if (auto.web.active != current.active || auto.web.fallback != current.fallback) {
                    keyManager.saveConfig(store.mode.first(), auto.web)
                }
                store.saveLastSources(auto.sources)
                sourceMode.value = "both"
                settingsState.value = settingsState.value.copy(web = auto.web)
                "Saved - set as Active provider; Discover now searches Map + Web"
            } catch (e: Exception) { "Saved, but couldn't set it active: ${e.message}" }
            else msg
        } else msg
        settingsState.value = settingsState.value.copy(
            keyBusy = null,
            keyMessages = settingsState.value.keyMessages + (id to finalMsg),
        )
    }
}
