/*
 * Turns each AI task into a plain-text instruction prompt and post-processes model replies.
 * sanitizeOutput masks text shaped like an email or phone number, and parseTags keeps only
 * key=value lines as tags. Prompts interpolate task fields verbatim and tell the model to leave
 * out contact details.
 */
package com.evtalio.core.ai

import com.evtalio.core.model.AiTask
import com.evtalio.core.model.NicheTag

/** Prompt builders for AI tasks; model output is sanitized before parsing. */
object AiPrompt {

    /**
     * The when has no else branch, so it compiles only while every task subtype has a case, and a
     * new task type needs its own prompt here.
     */
    fun forTask(task: AiTask): String = when (task) {
        is AiTask.QueryPlan -> """
            Write up to 5 web search queries (one per line, no numbering) to find local businesses of this type in this city.
            Niche: ${task.niche}
            City: ${task.city}
            Rules: queries only. No URLs, no phone numbers, no email addresses, no business names you are not sure exist.
        """.trimIndent()
        is AiTask.TagSuggestion -> """
            Suggest OpenStreetMap key=value tags for niche: ${task.niche}
            Return lines like key=value only. No contact data.
        """.trimIndent()
        is AiTask.RewriteOpening -> """
            Lightly rewrite the opening paragraph of a cold outreach email so it reads naturally for this business.
            Business name: ${task.businessName}
            Category: ${task.category}
            City: ${task.city}
            What the sender offers (use it only to make the opening relevant): ${task.offer}
            Current opening: ${task.opening}
            Rules: Keep the same meaning, tone and roughly the same length (at most 1.3 times). Return ONE paragraph only.
            Do NOT add facts or claims about the business. Do NOT invent or mention any phone number, email address, website or link.
            Do NOT add a greeting or a sign-off. Return only the rewritten paragraph.
        """.trimIndent()
        is AiTask.Pitch -> """
            Write a short professional WhatsApp/email pitch for a local business.
            Business name: ${task.businessName}
            Category: ${task.category}
            City: ${task.city}
            Rules: Do NOT invent or mention any phone number, email address, or website.
            Return only the pitch text.
        """.trimIndent()
    }

    /** Redact anything email- or phone-shaped, then trim. */
    fun sanitizeOutput(text: String): String {
        val emailRe = Regex("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}")
        val phoneRe = Regex("\\+?\\d[\\d\\s().-]{7,}\\d")
        // Emails are masked first; that placeholder has no digits, so the phone pass cannot alter
        // it. The phone pattern needs at least nine characters from the first digit to the last:
        // "123 4567" (8 characters) is kept, while "+1 555 123 4567" is masked.
        return text.replace(emailRe, "[redacted-email]")
            .replace(phoneRe, "[redacted-phone]")
            .trim()
    }

    /** Parse model output into tags, dropping anything that isn't a bare key=value. */
    fun parseTags(text: String): List<NicheTag> =
        text.lineSequence()
            .map { it.trim().removePrefix("-").trim() }
            .mapNotNull { line ->
                val parts = line.split('=', limit = 2)
                // Only the first '=' splits the line, so any later '=' stays in the value, and the
                // value is cut at its first space. For example, "- amenity=cafe  # note" gives
                // amenity and cafe. Lines without '=' or with a blank side are dropped.
                if (parts.size != 2 || parts[0].isBlank() || parts[1].isBlank()) null
                else NicheTag(parts[0].trim(), parts[1].trim().substringBefore(' ').trim())
            }
            .toList()
}
