/*
 * Saves an outreach draft and turns the outcome into one snackbar message. Each SaveDraftResult
 * gets its own text, and an exception from saving yields a failure text with its message.
 */
package com.evtalio.app

import androidx.compose.material3.SnackbarHostState

import com.evtalio.app.data.OutreachRepository
import com.evtalio.app.data.SaveDraftResult
import com.evtalio.core.model.Lead
import com.evtalio.core.outreach.OutreachDraft

/** Saves an outreach draft and reports the outcome in a snackbar. */
class SaveDraftCoroutine(
    private val outreachRepo: OutreachRepository,
    private val lead: Lead,
    private val draft: OutreachDraft,
    private val snack: SnackbarHostState
) {
    suspend operator fun invoke() {
        // The try is an expression, so one snackbar shows whichever text it yields.
        snack.showSnackbar(
            try {
                // The when has no else branch, so adding a SaveDraftResult value forces a new
                // message here.
                when (outreachRepo.saveDraft(lead, draft)) {
                    SaveDraftResult.UPDATED -> "Pitch saved. It will be sent as written."
                    SaveDraftResult.QUEUED -> "Pitch saved and email queued"
                    SaveDraftResult.ALREADY_SENT -> "That email was already sent"
                    SaveDraftResult.NOT_ELIGIBLE ->
                        "This prospect can't be queued (no email, do-not-contact, or already queued)"
                }
            } catch (e: Exception) {
                "Couldn't save the pitch: ${e.message}"
            }
        )
    }
}
