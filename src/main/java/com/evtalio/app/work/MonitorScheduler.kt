/*
 * Turns each stored monitor into WorkManager periodic work that runs only with a network
 * connection. The first run waits until the monitor's next time of day, and later runs repeat
 * every MonitorSchedule.PERIOD_HOURS. Each monitor id maps to one unique work name, so scheduling
 * and cancelling always address the same chain. apply is the entry point: it schedules enabled
 * monitors and cancels disabled ones.
 */
package com.evtalio.app.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.evtalio.app.data.LocalMonitor
import com.evtalio.app.data.MonitorRepository
import com.evtalio.app.data.MonitorSchedule
import java.util.concurrent.TimeUnit

object MonitorScheduler {
    const val TAG = "evtalio-monitor"
    /**
     * Input-data key that carries the monitor id to the worker.
     */
    const val KEY_MONITOR_ID = "monitor_id"

    /**
     * The delay defaults to the time until the monitor's next time of day; callers can pass their
     * own.
     */
    fun request(
        monitor: LocalMonitor,
        delayMs: Long = MonitorSchedule.delayUntilNext(monitor.timeOfDay).toMillis(),
    ): PeriodicWorkRequest =
        PeriodicWorkRequestBuilder<MonitorWorker>(MonitorSchedule.PERIOD_HOURS, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setInputData(workDataOf(KEY_MONITOR_ID to monitor.id))
            .addTag(TAG)
            .build()

    /**
     * With replace, UPDATE changes work already enqueued under this name; otherwise KEEP leaves
     * existing work untouched and only enqueues when none exists.
     */
    fun schedule(context: Context, monitor: LocalMonitor, replace: Boolean) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            MonitorSchedule.uniqueWorkName(monitor.id),
            if (replace) ExistingPeriodicWorkPolicy.UPDATE else ExistingPeriodicWorkPolicy.KEEP,
            request(monitor),
        )
    }

    /**
     * Needs only the id, because the unique name is derived from it.
     */
    fun cancel(context: Context, id: Long) {
        WorkManager.getInstance(context).cancelUniqueWork(MonitorSchedule.uniqueWorkName(id))
    }

    fun apply(context: Context, monitor: LocalMonitor, replace: Boolean) {
        if (monitor.enabled) schedule(context, monitor, replace) else cancel(context, monitor.id)
    }

    /** On app open: re-applies every stored monitor (KEEP), so monitors saved without work get it. */
    suspend fun autoMigrateLegacy(context: Context, monitors: MonitorRepository) = monitors.syncSchedules()

    /** Re-applies the schedules of all stored monitors. */
    suspend fun reschedule(context: Context) = MonitorRepository(context).syncSchedules()
}
