/*
 * Flips the enabled flag of one monitor row in either the server schedule or the local monitor
 * store, chosen by serverMode, then reloads the monitor list and leads.
 */
package com.evtalio.app.ui

import androidx.compose.runtime.MutableState
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.MonitorRepository
import com.evtalio.core.model.Lead

private suspend fun toggleMonitorJob(
    serverMode: Boolean,
    repo: LeadRepository,
    monitors: MonitorRepository,
    row: MonitorRow,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    schedules: MutableState<List<MonitorRow>?>,
    leads: MutableState<List<Lead>>,
) {
    // A failure is ignored here; the list is reloaded either way.
    runCatching {
        // The new value comes from the row passed in rather than a fresh read, so a row with
        // enabled = true always sends false.
        if (serverMode) repo.setScheduleEnabled(row.id, !row.enabled)
        else monitors.setEnabled(row.id, !row.enabled)
    }
    refresh(serverMode, repo, monitors, loading, error, schedules, leads)
}
