package com.evtalio.app

import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.evtalio.app.data.KeyManager
import com.evtalio.app.data.OutreachRepository
import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.OutreachSettingsContent
import com.evtalio.app.ui.SettingsScreen
import com.evtalio.app.ui.SettingsUiState
import com.evtalio.app.ui.outreachSummary
import com.evtalio.core.websearch.ProviderId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * settingsRoute owns no state: the scope, stores and every state holder come from its caller.
 */
class MainActivity : ComponentActivity() {

    // Settings destination: AI and provider keys, web settings, update checks and the outreach section.
    private fun NavGraphBuilder.settingsRoute(
        scope: CoroutineScope,
        store: SecureStore,
        keyManager: KeyManager,
        sourceMode: MutableState<ProviderId?>,
        outreachRepo: OutreachRepository,
        outreachSettings: State<OutreachSettings>,
        outreachMessage: MutableState<String>,
        outreachBusy: MutableState<Boolean>,
        settingsState: MutableState<SettingsUiState>,
        checkingUpdates: MutableState<Boolean>,
        updateManifest: MutableState<ReleaseManifest?>,
        showUpdateDialog: MutableState<Boolean>,
        snack: SnackbarHostState,
    ) {
        composable(Routes.Settings) {
            // Reading these states here makes this destination recompose when they change. Each
            // value is a snapshot for one composition pass.
            val currentSettings = settingsState.value
            val checking = checkingUpdates.value
            // The summary uses this snapshot, while the outreach content rereads settings, message
            // and busy state inside its own lambda, so it picks up their latest values whenever
            // that content recomposes.
            val currentOutreach = outreachSettings.value
            // Every handler launches its work on the caller's scope rather than running it during
            // composition. Web settings are the only values written into settingsState before
            // their save coroutine starts, so the screen shows them while saving is still in
            // progress.
            SettingsScreen(
                settings = currentSettings,
                onSaveAi = { ui, aiKey, token -> scope.launch { saveAiSettings(store, ui, aiKey, token, settingsState, keyManager) } },
                onChangeKey = { aiKey -> scope.launch { changeAiKey(aiKey, store, settingsState) } },
                onCheckUpdates = { scope.launch { checkForUpdates(snack, checkingUpdates, settingsState, updateManifest, showUpdateDialog) } },
                checkingUpdates = checking,
                onSaveProviderKey = { providerId, rawKey -> scope.launch { saveProviderKey(providerId, keyManager, store, rawKey, settingsState, sourceMode) } },
                onClearProviderKey = { providerId -> scope.launch { clearProviderKey(providerId, keyManager, store, settingsState) } },
                onTestProvider = { providerId -> scope.launch { testProvider(keyManager, store, providerId, settingsState) } },
                onSaveWebSettings = { web -> settingsState.value = settingsState.value.copy(web = web); scope.launch { saveWebSettings(keyManager, store, web, snack) } },
                outreachSummary = outreachSummary(currentOutreach),
                outreachContent = {
                    OutreachSettingsContent(
                        settings = outreachSettings.value,
                        message = outreachMessage.value,
                        busy = outreachBusy.value,
                        onSave = { draft, smtpPassword, resendKey ->
                            scope.launch { saveOutreach(store, draft, smtpPassword, resendKey, outreachMessage, this@MainActivity) }
                        },
                        onSend = { draft, smtpPassword, resendKey ->
                            scope.launch { sendOutreach(outreachRepo, draft, smtpPassword, resendKey, outreachBusy, outreachMessage) }
                        },
                        onUseResendChange = { resend ->
                            scope.launch { setOutreachProvider(store, resend, outreachMessage) }
                        },
                        hasAiKey = settingsState.value.web.aiKeyConfigured,
                    )
                },
            )
        }
    }

}
