/*
 * Builds a plain-text summary of one lead: name, niche and city, an optional address, contact
 * lines with placeholders, any sources, an optional pitch block, then a credit line chosen by
 * origin.
 */
package com.evtalio.core.export

import com.evtalio.core.model.Lead
import com.evtalio.core.model.Sources

/**
 * A single lead rendered as plain text for sharing.
 */
object ShareText {
    fun forLead(lead: Lead): String = buildString {
        appendLine(lead.name)
        appendLine("${lead.niche} · ${lead.city}")
        // Null or blank addresses drop the line, while a missing phone or email still prints a
        // dash.
        lead.address?.takeIf { it.isNotBlank() }?.let { appendLine(it) }
        appendLine("Phone: ${lead.phone ?: "—"}")
        appendLine("Email: ${lead.email ?: "—"}")
        appendLine("Website: ${lead.website ?: "Website listed nahi"}")
        lead.phoneSource?.let { appendLine("Phone source: $it") }
        lead.emailSource?.let { appendLine("Email source: $it") }
        lead.pitch?.takeIf { it.isNotBlank() }?.let {
            appendLine()
            appendLine("Pitch:")
            appendLine(it)
        }
        appendLine()
        // Uses append, so the text has no trailing newline; any origin other than WEB or PLACES
        // gets the OpenStreetMap credit.
        when (lead.origin) {
            // Falls back to sourceId when sourceUrl is null.
            Sources.WEB -> append("Web search (${lead.provider ?: "search API"}) · ${lead.sourceUrl ?: lead.sourceId}")
            Sources.PLACES -> append("Google Places API · ${lead.sourceUrl ?: lead.sourceId}")
            else -> append("© OpenStreetMap contributors · source ${lead.sourceId}")
        }
    }
}
