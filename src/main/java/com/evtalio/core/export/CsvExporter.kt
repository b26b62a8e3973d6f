package com.evtalio.core.export

import com.evtalio.core.model.Lead
import com.evtalio.core.model.Sources
import java.time.Instant

/**
 * CSV with a fixed column order and proper escaping. Columns:
 * source_id, name, niche, city, area, address, phone, email, website,
 * website_status, phone_source, email_source, pitch, status, created_at,
 * verified_at, attribution, origin, source_url, found_via, provider,
 * alternates, other_phones, other_emails, facebook, instagram, linkedin, whatsapp.
 */
object CsvExporter {

    /**
     * The order here must match the row list in toCsv field for field; a column added to one but
     * not the other shifts every later value under the wrong header.
     */
    private val headers = listOf(
        "source_id", "name", "niche", "city", "area", "address", "phone", "email",
        "website", "website_status", "phone_source", "email_source", "pitch",
        "status", "created_at", "verified_at", "attribution",
        "origin", "source_url", "found_via", "provider",
        "alternates", "other_phones", "other_emails",
        "facebook", "instagram", "linkedin", "whatsapp",
    )

    fun toCsv(leads: List<Lead>): String {
        val sb = StringBuilder()
        // Rows end with a bare '\n', and the header row is written even when leads is empty.
        sb.append(headers.joinToString(",")).append('\n')
        for (lead in leads) {
            // Nulls become empty strings so every row has exactly as many cells as headers.
            val row = listOf(
                lead.sourceId,
                lead.name,
                lead.niche,
                lead.city,
                lead.area.orEmpty(),
                lead.address.orEmpty(),
                lead.phone.orEmpty(),
                lead.email.orEmpty(),
                lead.website.orEmpty(),
                lead.websiteStatus.wire(),
                lead.phoneSource.orEmpty(),
                lead.emailSource.orEmpty(),
                lead.pitch.orEmpty(),
                lead.status.wire(),
                Instant.ofEpochMilli(lead.createdAt).toString(),
                lead.verifiedAt?.let { Instant.ofEpochMilli(it).toString() }.orEmpty(),
                attribution(lead),
                lead.origin,
                lead.sourceUrl.orEmpty(),
                lead.foundVia.orEmpty(),
                lead.provider.orEmpty(),
                lead.alternates.joinToString(" | ") { alt ->
                    "${alt.type}: ${alt.value}" + (alt.source?.let { " (source $it)" } ?: "")
                },
                lead.otherPhones.joinToString(" | "),
                lead.otherEmails.joinToString(" | "),
                lead.facebook.orEmpty(),
                lead.instagram.orEmpty(),
                lead.linkedin.orEmpty(),
                lead.whatsapp.orEmpty(),
            )
            // Every cell, the fixed ones included, goes through escape so a stored name or URL
            // cannot break the row.
            sb.append(row.joinToString(",") { escape(it) }).append('\n')
        }
        return sb.toString()
    }

    /**
     * Any origin other than "web" or "places", unknown ones included, is credited to
     * OpenStreetMap.
     */
    private fun attribution(lead: Lead): String = when (lead.origin) {
        Sources.WEB -> "Web search (${lead.provider ?: "search API"})"
        Sources.PLACES -> "Google Places API"
        else -> "© OpenStreetMap contributors"
    }

    /** RFC 4180 escaping with a formula-injection guard.
     *
     * A value starting with '=', '+', '-', '@', tab or carriage return gets a
     * leading "'" so spreadsheets show it as text. Values matching
     * [PLAIN_PHONE] are left alone. */
    fun escape(value: String): String {
        // Phone lists keep their '+' so they stay dialable: "+923001234567 | +441234567" passes
        // unchanged, while "-5" becomes "'-5".
        val guarded = if (value.matches(PLAIN_PHONE)) {
            value
        } else when (value.firstOrNull()) {
            '=', '+', '-', '@', '\t', '\r' -> "'$value"
            else -> value
        }
        // Tested on the guarded value, so a leading '\r' is both prefixed and quoted.
        val needsQuotes = guarded.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
        // Any '"' also sets needsQuotes, so doubled quotes are always wrapped: a"b becomes "a""b".
        val body = guarded.replace("\"", "\"\"")
        return if (needsQuotes) "\"$body\"" else body
    }

    /** One or more '+'-prefixed numbers of 7–15 digits joined by ' | '. */
    private val PLAIN_PHONE = Regex("""\+\d{7,15}( \| \+\d{7,15})*""")
}
