package com.evtalio.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.evtalio.app.crash.CrashHandler
import com.evtalio.app.data.KeyManager
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.SettingsUiState
import com.evtalio.app.update.UpdateChecker
import com.evtalio.app.update.VersionManifest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

internal suspend fun loadStartupSettings(
    store: SecureStore,
    keyManager: KeyManager,
    lastCountry: MutableState<String>,
    leadLimit: MutableState<Int>,
    sourceMode: MutableState<String>,
    settingsState: MutableState<SettingsUiState>,
    snack: SnackbarHostState,
    checkingUpdates: MutableState<Boolean>,
    updateManifest: MutableState<VersionManifest?>,
    showUpdateDialog: MutableState<Boolean>,
) {
    try {
        // Failures here are caught separately so a failed migration never skips loading the rest
        // of the settings.
        try {
            // Migrate any legacy AI key before credentials are loaded below;
            // a failure here is only noted.
            store.migrateLegacyAiKey()
        } catch (e: Throwable) { CrashHandler.note("legacy key migration", e) }
        lastCountry.value = store.lastCountry()
        leadLimit.value = store.lastLimit()
        val savedSources = store.lastSources()
        // A saved set holding both "web" and "osm" maps to "both". Any set without "web",
        // including an empty one, maps to "osm".
        sourceMode.value = when {
            savedSources.contains("web") && savedSources.contains("osm") -> "both"
            !savedSources.contains("web") -> "osm"
            else -> "web"
        }
        settingsState.value = SettingsUiState(
            mode = store.mode.first(),
            serverUrl = store.serverUrl.first(),
            overpassUrl = store.overpassUrl.first(),
            contactEmail = store.contactEmail.first(),
            aiType = store.aiType.first(),
            aiBaseUrl = store.aiBaseUrl.first(),
            aiModel = store.aiModel.first(),
            appVersionLabel = "${UpdateChecker.currentVersionName()} (${UpdateChecker.currentVersionCode()})",
            web = keyManager.load(store.mode.first()),
        )
        // The update check runs only if every read above succeeded. Any exception there skips it.
        // A quiet check: only an available update is surfaced (the dialog).
        runUpdateCheck(
            snack = snack,
            checkingUpdatesState = checkingUpdates,
            settingsState = settingsState,
            updateManifestState = updateManifest,
            showUpdateDialogState = showUpdateDialog,
            fromSettings = false
        )
    } catch (e: CancellationException) {
        // Cancellation must be rethrown before the general Exception catch below, or a cancelled
        // start-up would be swallowed and only noted.
        throw e
    } catch (e: Exception) {
        // Deliberately not rethrown: a failing settings load is noted
        // instead of crashing start-up.
        CrashHandler.note("start-up settings load", e)
    }
}
