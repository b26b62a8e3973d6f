/*
 * Wraps monitor creation as a suspend function that passes its repositories, location fields and
 * form state straight through to createMonitor, unchanged and in the same order.
 */
package com.evtalio.app.ui

import androidx.compose.runtime.MutableState
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.MonitorRepository
import com.evtalio.core.model.Lead

/**
 * It must be called from a coroutine, and its result is whatever createMonitor returns because the
 * body is a single expression.
 */
private suspend fun createMonitorJob(
    repo: LeadRepository,
    location: LocationFields,
    serverMode: Boolean,
    monitors: MonitorRepository,
    withWeb: MutableState<Boolean>,
    niche: MutableState<String>,
    time: MutableState<String>,
    autoQueue: MutableState<Boolean>,
    formOpen: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    schedules: MutableState<List<MonitorRow>?>,
    leads: MutableState<List<Lead>>,
) = createMonitor(repo, location, serverMode, monitors, withWeb, niche, time, autoQueue, formOpen, loading, error, schedules, leads)
