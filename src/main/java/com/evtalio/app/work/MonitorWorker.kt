package com.evtalio.app.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.MonitorRepository
import com.evtalio.app.data.OutreachRepository
import com.evtalio.app.settings.SecureStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Executes one saved monitor through the same standalone search used for one-shot
 * searches, and reuses [SearchWorker]'s notification helpers for new-lead results.
 */
class MonitorWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val monitorId = inputData.getLong(MonitorScheduler.KEY_MONITOR_ID, -1L)
        val monitors = MonitorRepository(applicationContext)
        // A missing or deleted monitor (including the -1 default) ends quietly rather than
        // retrying.
        val monitor = monitors.get(monitorId) ?: return Result.success()
        if (!monitor.enabled) return Result.success()

        // Monitors only run on-device; nothing to do in server mode.
        val mode = SecureStore(applicationContext).mode.first()
        if (mode == "server") {
            return Result.success()
        }

        // Taken before the search starts so observeSince includes leads saved by this run.
        val runStartedAt = System.currentTimeMillis()
        return try {
            val repo = LeadRepository(applicationContext)
            val outcome = repo.runStandaloneSearch(
                niche = monitor.niche,
                location = monitor.location,
                filter = "all",
                sources = monitor.sourceSet,
                onProgress = { /* monitors have no live-progress channel */ },
            )
            monitors.recordRun(monitorId, outcome.newTotal)

            if (monitor.autoQueueEmails && outcome.newTotal > 0) {
                queueNewLeads(runStartedAt)
            }

            if (outcome.newTotal > 0) {
                // One notification slot per monitor, so a later run replaces it: monitorId 1234
                // gives 4200 + 234 = 4434.
                SearchNotifications.done(
                    applicationContext,
                    SearchNotificationText.monitorTitle(monitor.niche, monitor.city, outcome.newTotal),
                    outcome.summaryLine(),
                    id = SearchNotifications.ID_MONITOR_BASE + (monitorId % 500).toInt(),
                )
            }
            // Only a run that found new leads earns a notification.
            Result.success()
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic catch, since it is also an Exception; otherwise a
            // stopped worker would be recorded as a failed run and retried.
            throw e
        } catch (e: Exception) {
            val detail = SearchWorker.errorDetail(e)
            monitors.recordRun(monitorId, 0, detail)
            // runAttemptCount starts at 0, so with MAX_RETRIES = 2 a monitor gets three attempts;
            // after that it returns success so WorkManager stops retrying, with the error already
            // recorded.
            if (runAttemptCount < MAX_RETRIES) Result.retry() else Result.success()
        }
    }

    /** Queues outreach emails for leads found since [since], if outreach is ready. */
    private suspend fun queueNewLeads(since: Long) {
        try {
            val outreach = OutreachRepository(applicationContext)
            if (!outreach.settings().ready) return
            val fresh = LeadRepository(applicationContext).observeSince(since).first()
            outreach.queue(fresh)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Best-effort — must not fail an otherwise-successful monitor run.
        }
    }

    companion object {
        const val MAX_RETRIES = 2
    }
}
