/*
 * Changes a lead's status, then reloads that lead into Compose state.
 */
package com.evtalio.app

import androidx.compose.runtime.MutableState
import com.evtalio.app.data.LeadRepository
import com.evtalio.core.model.Lead

suspend fun updateLeadStatus(repo: LeadRepository, id: Long, status: String, leadState: MutableState<Lead?>) {
    // The state gets the lead as the repository holds it after the update, or null if it is gone.
    repo.updateStatus(id, status); leadState.value = repo.get(id)
}
