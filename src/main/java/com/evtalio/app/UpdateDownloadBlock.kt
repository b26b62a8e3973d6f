/*
 * Passes the currently offered update manifest, with the snackbar host and the download,
 * percentage, dialog and settings state holders, to the activity's download-and-install routine.
 */
package com.evtalio.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evtalio.app.ui.SettingsUiState
import com.evtalio.app.update.VersionManifest

/** Starts downloading and installing the currently offered update
 *  manifest. */
internal class UpdateDownloadBlock(
    private val updateManifest: MutableState<VersionManifest?>,
    private val activity: MainActivity,
    private val snack: SnackbarHostState,
    private val downloadingUpdate: MutableState<Boolean>,
    private val downloadPct: MutableIntState,
    private val showUpdateDialog: MutableState<Boolean>,
    private val settingsState: MutableState<SettingsUiState>,
) {
    suspend fun run() {
        // The !! throws if no manifest is offered, so run must be called only while updateManifest
        // holds a value.
        val manifest = updateManifest.value!!
        activity.startDownloadAndInstall(snack, downloadingUpdate, downloadPct, showUpdateDialog, settingsState, manifest)
    }
}
