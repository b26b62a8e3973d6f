/*
 * Adds an existing lead to the do-not-contact list, marked as done by the user, then confirms in a
 * snackbar.
 */
package com.evtalio.app

import androidx.compose.material3.SnackbarHostState
import com.evtalio.app.data.LeadRepository

suspend fun addLeadToDoNotContact(repo: LeadRepository, id: Long, snack: SnackbarHostState) {
    // An unknown id returns quietly, with nothing added and no snackbar.
    val lead = repo.get(id) ?: return
    repo.addLeadToDnc(lead, "user")
    snack.showSnackbar("Added to Do Not Contact")
}
