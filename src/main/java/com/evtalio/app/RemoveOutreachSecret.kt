/*
 * Deletes one stored outreach secret, the Resend key when resend is true or else the SMTP
 * password, then sets the message to Removed.
 */
package com.evtalio.app

import androidx.compose.runtime.MutableState
import com.evtalio.app.settings.SecureStore

internal suspend fun removeOutreachSecret(
    store: SecureStore,
    resend: Boolean,
    outreachMessage: MutableState<String>,
) {
    store.removeSecret(if (resend) SecureStore.SecretKind.RESEND_KEY else SecureStore.SecretKind.SMTP_PASSWORD)
    outreachMessage.value = "Removed"
}
