/*
 * Subscribes to WorkManager's work-info flow for the unique discovery job and hands every emission
 * to a WorkInfoCollector built from the same state holders this class receives. Those holders are
 * shared with the UI, so the collector's writes become the visible search state, including
 * workSeen, which SavedSessionRestore checks before restoring a saved session.
 */
package com.evtalio.app

import androidx.compose.runtime.MutableState
import androidx.work.WorkManager
import com.evtalio.app.data.SearchSessionState
import com.evtalio.app.ui.DiscoveryStatus
import com.evtalio.app.work.SearchWorker

/** Observes the active discovery job's work info updates, delegating
 *  each emission to [WorkInfoCollector] - see [run]. */
internal class WorkInfoObserver(
    private val activity: MainActivity,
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
) {
    /** Collects the updates of the unique discovery job. */
    suspend fun run() {
        // The flow emits the current list of work infos for that unique name and emits again on
        // each change; the collector reads only the first entry.
        val workInfos = WorkManager.getInstance(activity)
            .getWorkInfosForUniqueWorkFlow(SearchWorker.UNIQUE)
        // collect suspends while the flow stays active, so run keeps its coroutine busy until
        // cancelled.
        workInfos.collect(
            WorkInfoCollector(
                loading = loading,
                progress = progress,
                liveSince = liveSince,
                workSeen = workSeen,
                session = session,
                livePct = livePct,
                liveStatus = liveStatus,
                stopped = stopped,
                error = error,
                errorDetail = errorDetail,
                lastFound = lastFound,
                summary = summary,
                warnings = warnings,
            ),
        )
    }
}
