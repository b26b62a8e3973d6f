package com.evtalio.app

import androidx.compose.runtime.MutableState
import androidx.work.WorkInfo
import com.evtalio.app.data.SearchSessionState
import com.evtalio.app.ui.DiscoveryStatus
import com.evtalio.app.work.SearchWorker
import kotlinx.coroutines.flow.FlowCollector

/** Collects WorkManager updates of the discovery job and projects them
 *  into UI state. */
internal class WorkInfoCollector(
    private val loading: MutableState<Boolean>,
    private val progress: MutableState<String>,
    private val liveSince: MutableState<Long>,
    private val workSeen: MutableState<Boolean>,
    private val session: MutableState<SearchSessionState?>,
    private val livePct: MutableState<Float?>,
    private val liveStatus: MutableState<DiscoveryStatus?>,
    private val stopped: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val errorDetail: MutableState<String?>,
    private val lastFound: MutableState<Int?>,
    private val summary: MutableState<String>,
    private val warnings: MutableState<List<String>>,
) : FlowCollector<List<WorkInfo>> {

    override suspend fun emit(infos: List<WorkInfo>) {
        // Only the first WorkInfo is used. An empty list makes info null, so loading turns false
        // and the session is cleared.
        val info = infos.firstOrNull()
        // Only a running or enqueued job counts as loading.
        loading.value = info?.state == WorkInfo.State.RUNNING || info?.state == WorkInfo.State.ENQUEUED
        progress.value = info?.progress?.getString(SearchWorker.KEY_PROGRESS) ?: ""
        // Start time for the timer: progress data first, then the tag set
        // at enqueue time, then the output data.
        val startedAt = info?.progress?.getLong(SearchWorker.KEY_STARTED, 0L)?.takeIf { it > 0L }
            ?: info?.tags?.let { SearchWorker.startedFromTags(it) }
            ?: info?.outputData?.getLong(SearchWorker.KEY_STARTED, 0L)?.takeIf { it > 0L }
        // A zero start time from progress or output data counts as absent. If no source has a
        // start time, liveSince keeps its previous value.
        if (startedAt != null) liveSince.value = startedAt
        // This is set on every emission, even an empty one, so SavedSessionRestore skips its
        // restore from then on.
        workSeen.value = true
        // Advance the current session with the latest progress; clear it
        // once the job is no longer active.
        val d = info?.progress
        // Step 0, which is also the value when the key is missing, leaves the session unchanged
        // while loading.
        if (
            loading.value &&
            startedAt != null && d != null &&
            d.getInt(SearchWorker.KEY_STEP, 0) > 0
        ) {
            val incoming = SearchSessionState(
                startedAt = startedAt,
                percent = d.getInt(SearchWorker.KEY_PERCENT, -1),
                step = d.getInt(SearchWorker.KEY_STEP, 1),
                stepLabel = d.getString(SearchWorker.KEY_STEP_LABEL) ?: "",
                matched = d.getInt(SearchWorker.KEY_LIVE_FOUND, 0),
                scanned = d.getInt(SearchWorker.KEY_SCANNED, 0),
                map = d.getInt(SearchWorker.KEY_MAP, 0),
                web = d.getInt(SearchWorker.KEY_WEB, 0),
                crawled = d.getInt(SearchWorker.KEY_CRAWLED, 0),
            )
            // An existing session is advanced with the incoming values. Otherwise the incoming
            // state becomes the session.
            session.value = session.value?.advance(incoming) ?: incoming
        } else if (!loading.value) {
            session.value = null
        }
        // Live percentage, derived from the current session.
        livePct.value = session.value?.fraction
        // Live numbers, built from the current session.
        val s = session.value
        liveStatus.value = s?.let {
            DiscoveryStatus(
                step = it.step, label = it.stepLabel,
                map = it.map, web = it.web,
                crawled = it.crawled,
                scanned = it.scanned,
            )
        }
        // CANCELLED counts as stopped only if a start was seen
        // (liveSince > 0).
        stopped.value = info?.state == WorkInfo.State.CANCELLED && liveSince.value > 0L
        // Surface a background error from the output data.
        if (info?.state == WorkInfo.State.FAILED) {
            error.value = info.outputData.getString(SearchWorker.KEY_ERROR)
            errorDetail.value = info.outputData.getString(SearchWorker.KEY_ERROR_DETAIL)
        }
        // On success take count, summary and warnings from the worker's
        // output data.
        if (info?.state == WorkInfo.State.SUCCEEDED) {
            error.value = null
            errorDetail.value = null
            val found = info.outputData.getInt(SearchWorker.KEY_FOUND, -1)
            // A missing key reads as -1 and maps to null, so 0 remains a real count.
            lastFound.value = if (found >= 0) found else null
            summary.value = info.outputData.getString(SearchWorker.KEY_SUMMARY) ?: ""
            // Warnings are newline-separated and blank lines are dropped, so a missing key gives
            // an empty list.
            warnings.value =
                info.outputData.getString(SearchWorker.KEY_WARN).orEmpty().lines().filter { it.isNotBlank() }
        }
    }
}
