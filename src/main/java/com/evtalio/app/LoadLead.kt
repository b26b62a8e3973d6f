/*
 * Loads a lead by id into Compose state.
 */
package com.evtalio.app

import androidx.compose.runtime.MutableState
import com.evtalio.app.data.LeadRepository
import com.evtalio.core.model.Lead

suspend fun loadLead(repo: LeadRepository, id: Long, leadState: MutableState<Lead?>) {
    // A missing lead sets null, which replaces any lead shown before.
    leadState.value = repo.get(id)
}
