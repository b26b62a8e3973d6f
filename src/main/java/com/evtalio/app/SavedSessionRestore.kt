package com.evtalio.app

import androidx.compose.runtime.MutableState
import com.evtalio.app.data.SearchSessionState
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.ui.DiscoveryStatus

/** Restores a still-running search session from SecureStore, so that
 *  relaunching the app mid-search does not lose the "running" state.
 *  Sessions started more than 6 hours ago are ignored. */
internal class SavedSessionRestore(
    private val store: SecureStore,
    private val workSeen: MutableState<Boolean>,
    private val session: MutableState<SearchSessionState?>,
    private val liveSince: MutableState<Long>,
    private val livePct: MutableState<Float?>,
    private val liveStatus: MutableState<DiscoveryStatus?>,
) {
    /**
     * Once WorkInfoCollector has emitted, workSeen is true and its live state takes precedence
     * over this saved copy.
     */
    suspend fun run() {
        val saved = store.readSearchSession()
        // Show the running state only if no WorkManager job has yet
        // reported in this session AND the saved session is still fresh.
        if (!workSeen.value && saved != null && saved.running &&
            System.currentTimeMillis() - saved.startedAt < 6 * 3_600_000L
        ) {
            // Six hours is 6 * 3_600_000 = 21,600,000 ms, so a running session started seven hours
            // ago is skipped.
            session.value = saved
            liveSince.value = saved.startedAt
            livePct.value = saved.fraction
            liveStatus.value = DiscoveryStatus(
                saved.step, saved.stepLabel,
                saved.map, saved.web, saved.crawled, scanned = saved.scanned,
            )
        }
    }
}
