package com.evtalio.core.outreach

import com.evtalio.core.ai.AiProvider
import com.evtalio.core.model.AiTask
import com.evtalio.core.model.Lead
import java.util.concurrent.CancellationException

/**
 * Tailors ONLY the opening paragraph of an outreach draft using the AI provider, leaving the rest
 * of the message byte-for-byte identical.
 *
 * Only the opening is offered to the AI. The draft is rebuilt as
 * `untouched before + rewritten opening + untouched after`, so a rewrite can never touch the
 * wording around it, including the opt-out footer.
 *
 * Every path fails closed: a thrown exception, an empty response, a multi-paragraph response, a
 * degraded (redacted) reply, a reply that invents contact details or one that is far too long all
 * yield the original [OutreachDraft] untouched.
 */
object OutreachTailor {

    /**
     * The draft split into the piece we may tailor and everything we must keep byte-for-byte.
     * `before` ends right where [opening] starts and `after` begins where it ends, so
     * `before + opening + after == draft.body` always holds.
     */
    data class Parts(val before: String, val opening: String, val after: String)

    // A leading salutation paragraph. A paragraph only qualifies as the salutation when it is also
    // short, so an opening that happens to start with one of these words is never mistaken for one.
    private val GREETING by lazy {
        /**
         * The \b stops a word such as "Hiring" from counting as "hi". With no MULTILINE flag, ^
         * anchors to the start of the trimmed paragraph.
         */
        Regex(
            "^(hi|hello|hey|dear|good\\s+(morning|afternoon|evening)|assalam)\\b",
            RegexOption.IGNORE_CASE,
        )
    }
    private const val MAX_GREETING_LENGTH = 80

    // Addresses, links and phone numbers. A rewrite that introduces any of these when the original
    // opening had none is rejected.
    private val CONTACT by lazy {
        // The digit branch needs at least eight characters that start and end with a digit, so
        // "555-1234" matches but a short figure such as "120" does not.
        Regex("@|https?://|www\\.|\\+?\\d[\\d\\s().\\-]{6,}\\d", RegexOption.IGNORE_CASE)
    }

    /**
     * Split a draft body by paragraph into the tailorable opening and the kept parts.
     *
     * Paragraphs are the maximal runs of text between blank lines, located by offset so the rest can
     * be sliced out untouched. Returns null when there is no opening paragraph to tailor.
     */
    fun split(body: String): Parts? {
        // Only runs of LF count as a gap. A body whose blank lines are CRLF has no gap and is left
        // untailored.
        val gaps = Regex("\n{2,}").findAll(body).toList()
        // For "Hi,\n\nBody" the gap spans 3..4, so the second paragraph starts at 5 and the first
        // ends at 3.
        val starts = listOf(0) + gaps.map { it.range.last + 1 }
        val ends = gaps.map { it.range.first } + body.length
        if (starts.size < 2) return null // no blank-line separator -> nothing safe to tailor

        // Skip a leading salutation so it stays verbatim; tailor the paragraph a reader meets first.
        val first = body.substring(starts[0], ends[0]).trim()
        // The paragraph is trimmed first, so leading spaces neither break the ^ anchor nor count
        // toward the 80-character limit.
        val index = if (first.length <= MAX_GREETING_LENGTH && GREETING.containsMatchIn(first)) 1 else 0
        if (index >= starts.size) return null

        val opening = body.substring(starts[index], ends[index])
        // A paragraph starting with "--" is the footer separator. When a greeting is followed
        // directly by the footer, there is nothing to tailor.
        if (opening.isBlank() || opening.startsWith("--")) return null
        return Parts(
            before = body.substring(0, starts[index]),
            opening = opening,
            after = body.substring(ends[index]),
        )
    }

    /**
     * Whether [rewritten] is a credible rewrite of [original] and safe to splice back in.
     *
     * Rejects a blank reply, a redacted reply, anything spanning more than one line, a reply that
     * invents contact details the original did not have, and one so much longer than the original
     * that it is no longer a rewrite of it.
     */
    private fun acceptable(original: String, rewritten: String): Boolean {
        if (rewritten.isBlank() || "[redacted" in rewritten) return false
        if ("\n" in rewritten) return false
        // Only newly introduced contact details are rejected. Once the original matches, the
        // rewrite is not checked for them.
        if (CONTACT.containsMatchIn(rewritten) && !CONTACT.containsMatchIn(original)) return false
        // A 100-character opening allows up to 320 characters of rewrite.
        return rewritten.length <= original.length * 2 + 120
    }

    /**
     * Tailor [draft]'s opening for [lead], using only the lead's name, niche and city plus the
     * user's own [offer].
     *
     * Returns the unmodified [draft] (with [TailorResult.tailored] false) when tailoring is not
     * possible: [ai] is null (no key), the offer is blank, the model is unreachable or errors, the
     * reply is unusable, or the body has no opening paragraph. In every case the caller gets a draft
     * it can still send, plus a [TailorResult.note] to surface.
     *
     * Cancellation is never swallowed.
     */
    suspend fun tailor(
        draft: OutreachDraft,
        lead: Lead,
        offer: String,
        ai: AiProvider?,
    ): TailorResult {
        if (ai == null) {
            return TailorResult(
                draft,
                tailored = false,
                note = "No AI key is set up, so the exact template is used.",
            )
        }
        // This is checked before any request, so no call is made without an offer to tailor
        // toward.
        if (offer.isBlank()) {
            return TailorResult(
                draft,
                tailored = false,
                note = "Paste your offer in Settings to tailor the opening.",
            )
        }
        return try {
            tailorUnchecked(draft, lead, offer, ai)
        } catch (cancelled: CancellationException) {
            // Rethrown so a cancelled coroutine stops. Otherwise the Throwable catch below would
            // turn cancellation into a normal fallback result.
            throw cancelled
        } catch (e: Throwable) {
            // Last line of defence: whatever escaped, the exact template is already in hand.
            TailorResult(draft, tailored = false, note = "AI tailoring failed, so the exact template is used.")
        }
    }

    private suspend fun tailorUnchecked(
        draft: OutreachDraft,
        lead: Lead,
        offer: String,
        ai: AiProvider,
    ): TailorResult {
        val parts = split(draft.body)
            ?: return TailorResult(draft, tailored = false, note = "No opening paragraph to tailor.")

        val result = try {
            // Only the trimmed opening, the offer and three lead fields go into the task. The rest
            // of the body is not part of it.
            ai.generate(
                AiTask.RewriteOpening(
                    opening = parts.opening.trim(),
                    offer = offer.trim(),
                    businessName = lead.name,
                    category = lead.niche,
                    city = lead.city,
                ),
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // Any provider failure degrades to the exact template rather than failing the send.
            return TailorResult(draft, tailored = false, note = "AI was unavailable, so the exact template is used.")
        }

        // A reply of "\"Hello,\n  world\"" loses its quotes only because both ends carry one, and
        // it becomes "Hello, world".
        val candidate = try {
            // Keep the rewrite to one paragraph: join every line with a single space so a wrapped
            // reply survives as one line instead of being rejected for its line breaks.
            result.text.trim().removeSurrounding("\"")
                .lines()
                .joinToString(" ") { it.trim() }
                .replace(Regex("\\s{2,}"), " ")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            return TailorResult(draft, tailored = false, note = "AI was unavailable, so the exact template is used.")
        }

        // The candidate is judged against the untrimmed opening, which is also the span replaced,
        // so that opening's surrounding spaces count toward the length budget.
        if (!acceptable(parts.opening, candidate)) {
            return TailorResult(draft, tailored = false, note = "The AI rewrite was rejected, so the exact template is used.")
        }

        // Rebuild from the kept byte ranges: the rewritten opening stitched between the untouched
        // text before and after it.
        val tailoredBody = parts.before + candidate + parts.after
        // Only the body changes; the copy keeps the draft's subject.
        return TailorResult(draft.copy(body = tailoredBody), tailored = true)
    }
}
