/*
 * Copies each OutreachSettings field into the preferences as text, trimming host, user, sender,
 * window and offer values so stray spaces are never stored; port and limit become decimal strings.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.evtalio.app.data.OutreachSettings

internal fun MutablePreferences.saveOutreach(s: OutreachSettings) {
    this[SecureStore.KEY_OUT_PROVIDER] = s.provider
    this[SecureStore.KEY_SMTP_HOST] = s.smtpHost.trim()
    this[SecureStore.KEY_SMTP_PORT] = s.smtpPort.toString()
    this[SecureStore.KEY_SMTP_USER] = s.smtpUser.trim()
    this[SecureStore.KEY_SMTP_FROM_NAME] = s.smtpFromName.trim()
    this[SecureStore.KEY_SMTP_FROM_EMAIL] = s.smtpFromEmail.trim()
    this[SecureStore.KEY_RESEND_FROM] = s.resendFromEmail.trim()
    this[SecureStore.KEY_OUT_LIMIT] = s.dailyLimit.toString()
    this[SecureStore.KEY_OUT_START] = s.windowStart.trim()
    this[SecureStore.KEY_OUT_END] = s.windowEnd.trim()
    // Subject and body templates are kept untrimmed, preserving their whitespace.
    this[SecureStore.KEY_OUT_SUBJECT] = s.subjectTemplate
    this[SecureStore.KEY_OUT_BODY] = s.bodyTemplate
    // The aiTailored flag is stored as one of OutreachSettings' two mode constants rather than
    // "true"/"false".
    this[SecureStore.KEY_OUT_MODE] = if (s.aiTailored) OutreachSettings.MODE_AI else OutreachSettings.MODE_EXACT
    this[SecureStore.KEY_OUT_OFFER] = s.offer.trim()
}
