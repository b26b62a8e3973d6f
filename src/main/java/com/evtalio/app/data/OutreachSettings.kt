package com.evtalio.app.data

import com.evtalio.core.outreach.DailyLimit
import com.evtalio.core.outreach.OutreachConfig
import java.time.LocalTime
import java.time.ZoneId

/**
 * The outreach engine's settings as the UI edits them: what sends mail (SMTP or Resend),
 * when, how many a day, and the pitch. Secrets are not held here — this record only reports
 * whether one exists (*Set), so it's always safe to surface.
 */
data class OutreachSettings(
    /** `PROVIDER_SMTP` or `PROVIDER_RESEND`. */
    val provider: String = PROVIDER_SMTP,

    // ── SMTP ──
    val smtpHost: String = "",
    val smtpPort: Int = 587,
    val smtpUser: String = "",
    val smtpFromName: String = "",
    val smtpFromEmail: String = "",

    // ── Resend ──
    val resendFromEmail: String = "",

    // ── Schedule + template (provider-independent) ──
    val dailyLimit: Int = DailyLimit.DEFAULT.perDay,
    /** "HH:mm" — parsed into a LocalTime by [config]. */
    val windowStart: String = "09:00",
    val windowEnd: String = "18:00",
    val subjectTemplate: String = "Quick idea for {{business_name}}",
    val bodyTemplate: String =
        "Hi {{business_name}} team,\n\nI came across {{business_name}} while looking at " +
            "{{category}} businesses in {{city}} and wanted to introduce myself.\n\n" +
            "Would you be open to a short conversation this week?\n\nBest,\n{{sender_name}}",
    /** Use the AI to tailor each pitch to its lead and the [offer] you provide. */
    val aiTailored: Boolean = false,
    /** What you sell, in your own words — the AI's grounding for relevant angles. */
    val offer: String = "",

    // ── Secret presence ──
    val smtpPasswordSet: Boolean = false,
    val resendKeySet: Boolean = false,
) {
    /** "From" name for the email — from the SMTP form (Resend uses only the address). */
    val fromName: String get() = smtpFromName

    /** "From" email for whichever provider is active. */
    val fromEmail: String get() = if (usesResend) resendFromEmail else smtpFromEmail

    /** Which provider will actually send. */
    val usesResend: Boolean get() = provider == PROVIDER_RESEND

    /** Enough to send: the active provider's from address + key/password are present and valid. */
    val ready: Boolean
        get() = if (usesResend) {
            // Resend needs only its key and from address; the SMTP host, port and password are
            // ignored on this path.
            resendKeySet && looksLikeEmail(resendFromEmail)
        } else {
            // SMTP needs a host, a port within the TCP range, a stored password and a plausible
            // from address; smtpUser and smtpFromName are not required here.
            smtpHost.isNotBlank() &&
                smtpPort in 1..65535 &&
                smtpPasswordSet &&
                looksLikeEmail(smtpFromEmail)
        }

    /** The engine's [OutreachConfig] view — an unparseable time falls back to the default. */
    fun config(zone: ZoneId = ZoneId.systemDefault()): OutreachConfig = OutreachConfig(
        dailyLimit = dailyLimit,
        windowStart = parseTime(windowStart) ?: OutreachConfig.DEFAULT_START,
        windowEnd = parseTime(windowEnd) ?: OutreachConfig.DEFAULT_END,
        zone = zone,
    )

    companion object {
        /** How we send. */
        const val PROVIDER_SMTP = "smtp"
        // Matching is exact, so any provider string other than "resend", including a blank or
        // mistyped one, is treated as SMTP.
        const val PROVIDER_RESEND = "resend"

        /** Cheap plausibility check — enough to catch a typo before it becomes a hard SMTP failure. */
        fun looksLikeEmail(v: String): Boolean {
            // Trimming first lets surrounding whitespace through, so only an inner space fails the
            // check below.
            val s = v.trim()
            return '@' in s && s.substringAfter('@').contains('.') && ' ' !in s
        }

        /** A wall-clock time from a settings string, or null if unparseable. */
        fun parseTime(v: String): LocalTime? = if (isValidTime(v)) LocalTime.parse(v.trim()) else null

        /** Whether a settings string is a valid 24-hour "HH:mm" time. */
        fun isValidTime(v: String): Boolean = TIME.matches(v.trim())

        /**
         * "How personalized these are": the AI's tailoring is a single plan-level flag. The
         * neutral mode is called "exact" because a blank subject + body *is* the default
         * template send.
         */
        const val MODE_AI = "ai"
        const val MODE_EXACT = "exact"

        // 24-hour HH:mm.
        private val TIME = Regex("([01]\\d|2[0-3]):[0-5]\\d")
    }
}
