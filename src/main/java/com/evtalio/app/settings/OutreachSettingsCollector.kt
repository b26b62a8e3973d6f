/*
 * Builds and emits one OutreachSettings per preferences snapshot, reading each field from a stored
 * string with a fallback when the key is missing or its value fails parsing or validation.
 */
package com.evtalio.app.settings

import androidx.datastore.preferences.core.Preferences
import com.evtalio.app.data.OutreachSettings
import com.evtalio.core.outreach.DailyLimit
import kotlinx.coroutines.flow.FlowCollector

class OutreachSettingsCollector(private val collector: FlowCollector<OutreachSettings>, private val store: SecureStore) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value
        // Only an exact match of the Resend constant selects Resend; a missing or unknown value
        // falls back to SMTP.
        val provider = if (p[SecureStore.KEY_OUT_PROVIDER] == OutreachSettings.PROVIDER_RESEND) OutreachSettings.PROVIDER_RESEND else OutreachSettings.PROVIDER_SMTP
        val host = p[SecureStore.KEY_SMTP_HOST] ?: ""
        // A non-numeric value such as "abc" makes toIntOrNull return null, so the port falls back
        // to 587.
        val port = p[SecureStore.KEY_SMTP_PORT]?.toIntOrNull() ?: 587
        val user = p[SecureStore.KEY_SMTP_USER] ?: ""
        val fromName = p[SecureStore.KEY_SMTP_FROM_NAME] ?: ""
        val fromEmail = p[SecureStore.KEY_SMTP_FROM_EMAIL] ?: ""
        val resendFrom = p[SecureStore.KEY_RESEND_FROM] ?: ""
        // A missing or unparsable limit becomes 0 before DailyLimit.of, and only its perDay value
        // is kept.
        val limit = DailyLimit.of(p[SecureStore.KEY_OUT_LIMIT]?.toIntOrNull() ?: 0).perDay
        // Stored times that fail isValidTime count as missing, so the defaults 09:00 and 18:00
        // apply.
        val start = p[SecureStore.KEY_OUT_START]?.takeIf { OutreachSettings.isValidTime(it) } ?: "09:00"
        val end = p[SecureStore.KEY_OUT_END]?.takeIf { OutreachSettings.isValidTime(it) } ?: "18:00"
        val subject = p[SecureStore.KEY_OUT_SUBJECT]?.takeIf { it.isNotBlank() } ?: "Quick idea for {{business_name}}"
        val body = p[SecureStore.KEY_OUT_BODY]?.takeIf { it.isNotBlank() } ?: "Hi {{business_name}} team,\n\nI came across {{business_name}} while looking at {{category}} businesses in {{city}} and wanted to introduce myself.\n\nWould you be open to a short conversation this week?\n\nBest,\n{{sender_name}}"
        val aiMode = p[SecureStore.KEY_OUT_MODE] == OutreachSettings.MODE_AI
        val offer = p[SecureStore.KEY_OUT_OFFER] ?: ""
        // Only presence is checked here: the secret values are never read, and the emitted
        // settings carry just these two Booleans.
        val hasPwd = p[store.prefKey(SecureStore.SecretKind.SMTP_PASSWORD)] != null
        val hasKey = p[store.prefKey(SecureStore.SecretKind.RESEND_KEY)] != null
        val settings = OutreachSettings(
            provider, host, port, user,
            fromName, fromEmail, resendFrom,
            limit,
            start,
            end,
            subject, body, aiMode, offer,
            hasPwd, hasKey,
        )
        collector.emit(settings)
    }
}
