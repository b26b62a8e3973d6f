package com.evtalio.app

import androidx.compose.material3.SnackbarHostState
import com.evtalio.app.data.OutreachRepository
import com.evtalio.core.model.Lead

/**
 * Queue the picked leads for sending and report the outcome in a snackbar.
 * A failure is shown to the user and counts as nothing queued.
 */
suspend fun queueEmails(outreachRepo: OutreachRepository, picked: List<Lead>, snack: SnackbarHostState) {
    // The seed is the preview's (QueuePreviewCoroutine), so the plan queued is the plan the sheet
    // showed. Any Exception becomes 0 after its own snackbar, so the success message below never also
    // appears.
    val n = try { outreachRepo.queue(picked, 1L) } catch (e: Exception) { snack.showSnackbar("Couldn't queue emails: ${e.message}"); 0 }
    // Zero queued shows nothing; 1 reads "1 email", 3 reads "3 emails".
    if (n > 0) snack.showSnackbar("$n email${if (n == 1) "" else "s"} queued")
}
