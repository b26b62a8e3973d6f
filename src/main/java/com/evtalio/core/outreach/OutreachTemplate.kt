package com.evtalio.core.outreach

import com.evtalio.core.model.Lead

/**
 * Turns a [Lead] into a deterministic, provider-free outreach draft.
 *
 * Everything here is rule-based with no network call. The draft always carries a plain-language
 * opt-out line.
 */
object OutreachTemplate {

    /** The plain-language opt-out line appended to every draft. */
    const val OPT_OUT = "If you'd rather not hear from me, just reply \"stop\" and I won't contact you again."

    /** A concrete subject that names the business, falling back to "your business". */
    fun subject(lead: Lead): String {
        val name = lead.name.trim().ifEmpty { "your business" }
        return "Quick idea for $name"
    }

    /**
     * The message body.
     *
     * If the lead already carries a [Lead.pitch], that pitch is used as the base. Otherwise a short
     * template is built from the lead's own fields - greeting by name, why them, and the next step
     * ("a short conversation"). The sender's signature and the opt-out follow.
     */
    fun body(lead: Lead, senderName: String): String {
        val name = lead.name.trim().ifEmpty { "there" }
        val base = lead.pitch?.trim().orEmpty().ifEmpty {
            buildString {
                // The greeting sits in its own paragraph, so OutreachTailor.split can keep it
                // verbatim when it is short enough.
                appendLine("Hi $name team,")
                appendLine()
                val niche = lead.niche.trim().ifEmpty { "local" }
                val city = lead.city.trim()
                appendLine(
                    "I came across $name while looking at $niche businesses in $city and wanted to introduce myself."
                )
                appendLine()
                append("Would you be open to a short conversation this week?")
            }
        }
        val sender = senderName.trim()
        // Sign with the sender's name, but never duplicate a signature the base already carries on
        // its last line.
        val signature = if (sender.isNotEmpty() && !base.trimEnd().lines().last().contains(sender)) "\n\nBest,\n$sender" else ""
        return buildString {
            append(base)
            append(signature)
            // The blank line makes the footer its own paragraph beginning with "--", which
            // OutreachTailor.split refuses to tailor.
            append("\n\n")
            append("--\n")
            append(OPT_OUT)
        }
    }
}
