/*
 * Sends a test email for the draft and typed secrets, with the busy flag set during the call, then
 * reports the outcome.
 */
package com.evtalio.app

import androidx.compose.runtime.MutableState
import com.evtalio.app.data.OutreachRepository
import com.evtalio.app.data.OutreachSettings

internal suspend fun sendOutreachTest(
    outreachRepo: OutreachRepository,
    draft: OutreachSettings,
    smtpPassword: String,
    resendKey: String,
    outreachBusy: MutableState<Boolean>,
    outreachMessage: MutableState<String>,
) {
    outreachBusy.value = true
    val r = outreachRepo.sendTest(draft, smtpPassword, resendKey)
    // Success text shows the trimmed from address; failure text shows the result's message.
    outreachMessage.value =
        if (r.ok) "Test email sent to ${draft.fromEmail.trim()}" else "Test failed: ${r.message}"
    outreachBusy.value = false
}
