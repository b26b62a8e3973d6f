/*
 * Saves the outreach draft and any entered secrets, sets the message to Saved, then restarts the
 * outreach scheduler.
 */
package com.evtalio.app

import androidx.compose.runtime.MutableState
import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.work.OutreachScheduler

internal suspend fun saveOutreachSettings(
    store: SecureStore,
    draft: OutreachSettings,
    smtpPassword: String,
    resendKey: String,
    outreachMessage: MutableState<String>,
    activity: MainActivity,
) {
    store.saveOutreach(draft)
    // An empty field keeps the stored secret rather than replacing it with a blank.
    if (smtpPassword.isNotEmpty()) store.saveSecret(SecureStore.SecretKind.SMTP_PASSWORD, smtpPassword)
    if (resendKey.isNotEmpty()) store.saveSecret(SecureStore.SecretKind.RESEND_KEY, resendKey)
    outreachMessage.value = "Saved"
    // Scheduler failures are swallowed, and the message already reads Saved.
    runCatching { OutreachScheduler.restart(activity) }
}
