package com.evtalio.core.outreach

import com.evtalio.core.model.Lead
import java.util.Locale

/**
 * The user's OWN outreach template - their subject and body, optionally containing placeholders.
 *
 * A template supplies the subject and body, and nothing else - the opt-out footer is not part of
 * it (see [footer]). Rendering substitutes the four placeholders in [PLACEHOLDERS]
 * (`{{business_name}}`, `{{city}}`, `{{category}}`, `{{sender_name}}`).
 */
object OutreachTemplates {

    /** The placeholders a template may reference; anything outside this set is reported by [unknown]. */
    val PLACEHOLDERS: List<String> = listOf("business_name", "city", "category", "sender_name")

    /** Used when the user's subject template is blank. */
    const val DEFAULT_SUBJECT = "Quick idea for {{business_name}}"

    // Used when the user's body template is blank.
    const val DEFAULT_BODY =
        "Hi {{business_name}} team,\n\n" +
            "I came across {{business_name}} while looking at {{category}} businesses in {{city}} and wanted " +
            "to introduce myself.\n\n" +
                "Would you be open to a short conversation this week?\n\n" +
                "Best,\n" +
                "{{sender_name}}"

    /**
     * Matches `{{ name }}` tokens, tolerating inner whitespace and mixed case. Built lazily on first use.
     */
    private val TOKEN by lazy { Regex("\\{\\{\\s*([A-Za-z_]+)\\s*\\}\\}") }

    /**
     * The exact text a placeholder's token takes in a template, e.g. `{{city}}`.
     */
    fun token(name: String): String = "{{$name}}"

    /** Every placeholder's value for this lead, in the exact-name shape [render] consumes. */
    fun values(lead: Lead, senderName: String): Map<String, String> = mapOf(
        "business_name" to lead.name.trim(),
        "city" to lead.city.trim(),
        "category" to lead.niche.trim(),
        "sender_name" to senderName.trim(),
    )

    /**
     * Substitutes every `{{placeholder}}` in [template] with its value.
     *
     * - **An absent value leaves the token in place**, so a missing field shows up as a visible
     *   `{{name}}` instead of a silently blank gap.
     *
     * - **A value is inserted literally**, so braces or regex specials inside it come through
     *   untouched.
     */
    fun render(template: String, values: Map<String, String>): String =
        TOKEN.replace(template) { match ->
            val key = match.groupValues[1].lowercase(Locale.ROOT)
            // The key was lowercased with Locale.ROOT, so {{City}} resolves as "city". An unknown
            // name keeps its exact original text, spacing included. Values are not scanned again,
            // so a value holding "{{city}}" stays literal.
            values[key] ?: match.value
        }

    /** Placeholder tokens [template] references that this app does not provide, in first-seen order. */
    fun unknown(template: String): List<String> =
        TOKEN.findAll(template)
            .map { it.groupValues[1].lowercase(Locale.ROOT) }
            .filter { it !in PLACEHOLDERS }
            .distinct()
            .toList()

    /**
     * The opt-out footer appended to every composed body. It does not belong to the template, so
     * rewriting the template cannot remove it.
     */
    fun footer(): String = "--\n" + OutreachTemplate.OPT_OUT

    /**
     * Replaces the selection described by [start]/[end] in [text] with the token for [name] and
     * reports where the caret lands.
     *
     * Reversed and out-of-range offsets are tolerated: the bounds are ordered and clamped to the text.
     *
     * @return the new text, and the caret position just after the inserted token.
     */
    fun insertAt(text: String, start: Int, end: Int, name: String): Pair<String, Int> {
        // For text "abcdef" with start 4 and end 2, the range 2..4 becomes "ab{{city}}ef" and the
        // caret lands at 10.
        val from = minOf(start, end).coerceIn(0, text.length)
        val to = maxOf(start, end).coerceIn(0, text.length)
        val token = token(name)
        return text.substring(0, from) + token + text.substring(to) to (from + token.length)
    }

    /**
     * The subject and full body for the send the user is about to make.
     *
     * A blank template resolves to [DEFAULT_SUBJECT]/[DEFAULT_BODY].
     */
    fun compose(
        lead: Lead,
        senderName: String,
        subjectTemplate: String,
        bodyTemplate: String,
    ): OutreachDraft {
        // Every value is trimmed, so stray spaces in lead fields or the sender name never reach
        // the text.
        val values = values(lead, senderName)
        // ifBlank treats a whitespace-only template as blank, so it also falls back to the
        // default.
        val subject = render(subjectTemplate.ifBlank { DEFAULT_SUBJECT }, values)
        val body = render(bodyTemplate.ifBlank { DEFAULT_BODY }, values)

        // The subject is one line by definition. A template or a value that spans lines must not be
        // able to fold a second line into the header - that is how header injection works.
        val safeSubject = subject.replace(Regex("\\s*[\\r\\n]+\\s*"), " ").trim()

        // Line endings are normalised to LF before the footer is appended.
        val text = "${body.replace("\r\n", "\n").trimEnd()}\n\n${footer()}"
        // trimEnd leaves exactly one blank line before "--", whatever trailing newlines the
        // template had. The LF-only body is what OutreachTailor.split needs to find paragraphs.
        return OutreachDraft(subject = safeSubject, body = text)
    }
}
