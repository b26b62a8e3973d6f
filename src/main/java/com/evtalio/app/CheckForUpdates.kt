package com.evtalio.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.evtalio.app.ui.SettingsUiState
import com.evtalio.app.update.VersionManifest

/**
 * The Settings "Check for updates" entry point. It calls runUpdateCheck with the same state objects
 * and true as the final argument, so every outcome is reported.
 */
suspend fun checkForUpdates(
    snack: SnackbarHostState,
    checkingUpdates: MutableState<Boolean>,
    settingsState: MutableState<SettingsUiState>,
    updateManifest: MutableState<VersionManifest?>,
    showUpdateDialog: MutableState<Boolean>,
) = runUpdateCheck(snack, checkingUpdates, settingsState, updateManifest, showUpdateDialog, true)
