package com.evtalio.app

import com.evtalio.app.data.MonitorRepository

/** Background sync of the search schedules on app open. Failures are
 *  swallowed so the app still starts. */
internal class SyncSchedulesBlock(
    private val monitorRepo: MonitorRepository,
) {
    suspend fun run() {
        // Every exception from the sync is discarded, cancellation included; nothing is logged or
        // retried.
        runCatching { monitorRepo.syncSchedules() }
    }
}
