package com.evtalio.app

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evtalio.app.data.KeyManager
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.SettingsUiState
import com.evtalio.app.update.UpdateChecker
import com.evtalio.app.update.VersionManifest
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private suspend fun startDownloadAndInstall(snack: SnackbarHostState, downloadingUpdate: MutableState<Boolean>, downloadPct: MutableIntState, showUpdateDialog: MutableState<Boolean>, settingsState: MutableState<SettingsUiState>, manifest: VersionManifest) {
        if (!UpdateChecker.canRequestInstall(this@MainActivity)) {
            startActivity(UpdateChecker.intentToAllowInstalls(this@MainActivity))
            snack.showSnackbar("Allow installs from this app in system settings, then tap Update again")
            return
        }
        downloadingUpdate.value = true
        downloadPct.value = 0
        try {
            // Download the APK on the IO dispatcher, reporting progress as a percentage
            val root = withContext(Dispatchers.IO) {
                val dir = File(cacheDir, "updates").apply { mkdirs() }
                val out = File(dir, "dragon-update.apk")
                if (out.exists()) out.delete()
                val conn = URL(manifest.downloadUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 20000
                conn.readTimeout = 120000
                if (conn.responseCode != 200) throw Exception("Download failed (${conn.responseCode})")
                val total = conn.contentLengthLong
                var read = 0L
                conn.inputStream.use { inp ->
                    out.outputStream().use { o ->
                        val b = ByteArray(1 shl 16)
                        while (true) {
                            val n = inp.read(b)
                            if (n <= 0) break
                            o.write(b, 0, n)
                            read += n
                            if (total > 0) downloadPct.value = ((read * 100) / total).toInt()
                        }
                    }
                }
                out
            }
            UpdateChecker.installApk(this@MainActivity, root)
            showUpdateDialog.value = false
            applyUpdateMessage(settingsState, "Installer opened. Confirm to finish updating.")
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "Download failed")
            applyUpdateMessage(settingsState, e.message ?: "Download failed")
        } finally {
            downloadingUpdate.value = false
        }
    }

    private fun runUpdateFlow(scope: CoroutineScope, updateManifest: MutableState<VersionManifest?>, snack: SnackbarHostState, downloadingUpdate: MutableState<Boolean>, downloadPct: MutableIntState, showUpdateDialog: MutableState<Boolean>, settingsState: MutableState<SettingsUiState>) {
        scope.launch {
            val m = updateManifest.value ?: return@launch
            startDownloadAndInstall(snack, downloadingUpdate, downloadPct, showUpdateDialog, settingsState, m)
        }
    }

    private suspend fun reloadWeb(keyManager: KeyManager, store: SecureStore, settingsState: MutableState<SettingsUiState>) {
        val s = store.mode.first()
        val ws = keyManager.load(s)
        settingsState.value = settingsState.value.copy(web = ws)
    }

    private fun shareFile(file: File, mime: String, title: String) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(send, title))
    }

    private fun navTo(nav: NavHostController, r: String) {
        nav.navigate(r) { popUpTo("search") { saveState = true }; launchSingleTop = true; restoreState = true }
    }

    private fun backStackEntry(backStack: State<NavBackStackEntry?>): NavBackStackEntry? {
        return backStack.value
    }
}
