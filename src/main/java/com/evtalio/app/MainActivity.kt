package com.evtalio.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evtalio.app.crash.CrashActivity
import com.evtalio.app.crash.CrashHandler
import com.evtalio.app.data.KeyManager
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.MonitorRepository
import com.evtalio.app.data.OutreachRepository
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.theme.EvtaLioTheme
import com.evtalio.app.work.MonitorScheduler
import com.evtalio.app.work.OutreachScheduler
import kotlinx.coroutines.launch

/**
 * Registering the launcher as a property initializer happens before the activity is started, which
 * the Activity Result API requires.
 */
class MainActivity : ComponentActivity() {

    // Il risultato viene ignorato: la richiesta serve solo a mostrare il dialogo di sistema.
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private fun requestNotificationPermissionOnce() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions need no
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge con icone barre di sistema chiare.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.parseColor("#090D16")),
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#090D16")),
        )
        // Se l'ultima esecuzione è finita in crash, mostra subito il dettaglio.
        runCatching {
            // Wrapped in runCatching so an unreadable crash store never blocks startup; the crash
            // screen opens on top of the normal UI.
            if (CrashHandler.store(this).pending) {
                startActivity(Intent(this, CrashActivity::class.java))
            }
        }
        val repo = LeadRepository(this)
        val monitorRepo = MonitorRepository(this)
        // Each background task gets its own coroutine, so a failure in one does not skip the
        // other; both are cancelled when the activity is destroyed.
        lifecycleScope.launch {
            runCatching { MonitorScheduler.autoMigrateLegacy(this@MainActivity, monitorRepo) }
        }
        val outreachRepo = OutreachRepository(this)
        lifecycleScope.launch {
            // Garantisce lo scheduling dell'outreach; eventuali errori vengono ignorati.
            runCatching { OutreachScheduler.ensure(this@MainActivity) }
        }
        val store = SecureStore(this)
        val keys = KeyManager(store)
        setContent {
            EvtaLioTheme {
                // Chiede il permesso notifiche una volta, quando c'è almeno una ricerca attiva.
                val active by monitorRepo.active.collectAsState(initial = emptyList())
                // Plain remember resets on recreation, so after rotation the request and
                // reschedule may run again.
                var wired by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
                // Keyed on the boolean, so the effect restarts only when the active list switches
                // between empty and non-empty.
                androidx.compose.runtime.LaunchedEffect(active.isNotEmpty()) {
                    if (active.isNotEmpty() && !wired) {
                        wired = true
                        requestNotificationPermissionOnce()
                        MonitorScheduler.reschedule(this@MainActivity)
                    }
                }
                AppRoot(repo = repo, store = store, keys = keys, activity = this@MainActivity, outreach = outreachRepo, monitor = monitorRepo)
            }
        }
    }

}
