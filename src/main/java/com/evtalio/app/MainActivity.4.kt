package com.evtalio.app

import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.evtalio.app.ui.SettingsUiState
import com.evtalio.app.update.UpdateCheckResult
import com.evtalio.app.update.UpdateChecker
import com.evtalio.app.update.VersionManifest

class MainActivity : ComponentActivity() {

    // Runs the update check and reports its outcome to the settings state,
    // the update dialog and, when started from settings, the snackbar.
    private suspend fun runUpdateCheck(
        snack: SnackbarHostState,
        checkingUpdatesState: MutableState<Boolean>,
        settingsState: MutableState<SettingsUiState>,
        updateManifestState: MutableState<VersionManifest?>,
        showUpdateDialogState: MutableState<Boolean>,
        fromSettings: Boolean,
    ) {
        setCheckingUpdates(checkingUpdatesState, true)
        if (fromSettings) {
            applyUpdateMessage(settingsState, "Checking...")
        }
        // Outside settings, only an available update is surfaced; up-to-date and failed results
        // stay silent.
        when (val result = UpdateChecker.checkForUpdate()) {
            is UpdateCheckResult.Available -> {
                // The manifest is stored before the dialog is shown, so the dialog never opens
                // without a manifest to read.
                setUpdateManifest(updateManifestState, result.manifest)
                setShowUpdateDialog(showUpdateDialogState, true)
                if (fromSettings) {
                    applyUpdateMessage(settingsState, "Update ${result.manifest.versionName} available")
                }
            }
            UpdateCheckResult.UpToDate -> {
                if (fromSettings) {
                    applyUpdateMessage(
                        settingsState,
                        "App up to date (${UpdateChecker.currentVersionName()})",
                    )
                    snack.showSnackbar("Already on latest version")
                }
            }
            is UpdateCheckResult.Failed -> {
                if (fromSettings) {
                    applyUpdateMessage(settingsState, result.message)
                    snack.showSnackbar(result.message)
                }
            }
        }
        // Reached only after any snackbar is dismissed, because showSnackbar suspends until then,
        // so the checking flag stays true while that message shows.
        setCheckingUpdates(checkingUpdatesState, false)
    }

}
