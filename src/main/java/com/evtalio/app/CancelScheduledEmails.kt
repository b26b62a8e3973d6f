package com.evtalio.app

import androidx.compose.material3.SnackbarHostState
import com.evtalio.app.data.OutreachRepository

/**
 * Cancel the scheduled emails and report how many were cancelled.
 */
suspend fun cancelScheduledEmails(outreachRepo: OutreachRepository, snack: SnackbarHostState) {
    val n = outreachRepo.cancelScheduled()
    // Shown even for zero, as "0 scheduled emails cancelled"; exceptions are not caught here.
    snack.showSnackbar("$n scheduled email${if (n == 1) "" else "s"} cancelled")
}
