/*
 * Deletes one monitor row from either the server schedule list or the local monitor store, chosen
 * by serverMode, then reloads the monitor list and leads.
 */
package com.evtalio.app.ui

import androidx.compose.runtime.MutableState
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.MonitorRepository
import com.evtalio.core.model.Lead

private suspend fun deleteMonitorJob(
    serverMode: Boolean,
    repo: LeadRepository,
    row: MonitorRow,
    monitors: MonitorRepository,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    schedules: MutableState<List<MonitorRow>?>,
    leads: MutableState<List<Lead>>,
) {
    // A failure is ignored here; the list is reloaded either way.
    runCatching {
        if (serverMode) repo.deleteSchedule(row.id)
        else monitors.delete(row.id)
    }
    // refresh receives the same serverMode flag that chose the store for the delete above.
    refresh(serverMode, repo, monitors, loading, error, schedules, leads)
}
