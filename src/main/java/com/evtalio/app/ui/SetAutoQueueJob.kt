/*
 * Turns automatic email queueing on or off for one monitor row, then reloads the monitor list and
 * leads through refresh.
 */
package com.evtalio.app.ui

import androidx.compose.runtime.MutableState
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.MonitorRepository
import com.evtalio.core.model.Lead

private suspend fun setAutoQueueJob(
    monitors: MonitorRepository,
    row: MonitorRow,
    on: Boolean,
    serverMode: Boolean,
    repo: LeadRepository,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    schedules: MutableState<List<MonitorRow>?>,
    leads: MutableState<List<Lead>>,
) {
    // A failure is ignored here; the list is reloaded either way.
    runCatching { monitors.setAutoQueueEmails(row.id, on) }
    // serverMode matters only for this reload, since the setting itself is always written through
    // monitors, even in server mode.
    refresh(serverMode, repo, monitors, loading, error, schedules, leads)
}
