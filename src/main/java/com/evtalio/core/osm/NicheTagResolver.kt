package com.evtalio.core.osm

import com.evtalio.core.ai.AiProvider
import com.evtalio.core.model.AiTask
import com.evtalio.core.model.NicheTag
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Turns a business niche into OpenStreetMap tags.
 *
 * Resolution order:
 *  1. explicit tags supplied by the caller
 *  2. the built-in table
 *  3. a tag previously learned from the provider
 *  4. the selected AI provider, bounded by a timeout
 *  5. an explicit local fallback, when there is one
 *  6. a failure with a reason
 */
class NicheTagResolver(
    private val ai: AiProvider?,
    private val store: NicheTagStore?,
    private val aiTimeoutMs: Long = DEFAULT_AI_TIMEOUT_MS,
) {
    /** Where a resolution came from, in resolution order. */
    enum class Source { REQUEST, BUILTIN, SAVED, AI, FALLBACK, NONE }

    data class Resolution(
        val tags: List<NicheTag>,
        val source: Source,
        /** Why the AI step failed; set for fallback and empty results. */
        val failure: String? = null,
    )

    suspend fun resolve(
        niche: String,
        requested: List<NicheTag> = emptyList(),
    ): Resolution {
        val fromRequest = OsmTagText.sanitize(requested)
        // If sanitizing drops every requested tag, resolution falls through to the built-in table.
        if (fromRequest.isNotEmpty()) return Resolution(fromRequest, Source.REQUEST)

        NicheTags.resolve(niche)?.let { return Resolution(it, Source.BUILTIN) }

        // A store error, or saved text that does not parse cleanly, counts as a miss.
        val saved = try {
            store?.load(niche)
                ?.let(OsmTagText::parse)
                ?.takeIf { it.ok }
        } catch (_: Exception) {
            null
        }
        if (saved != null) return Resolution(saved.tags, Source.SAVED)

        val provider = ai ?: return unresolved(niche, "no AI provider is configured")

        val aiTags = try {
            // A timeout yields null rather than an exception. The message uses whole seconds, so
            // 5000 ms reads "5 s" and 1500 ms reads "1 s".
            val response = withTimeoutOrNull(aiTimeoutMs) {
                provider.generate(AiTask.TagSuggestion(niche.trim()))
            } ?: return unresolved(
                niche,
                "the AI provider took longer than " +
                    if (aiTimeoutMs >= 1000) "${aiTimeoutMs / 1000} s" else "$aiTimeoutMs ms",
            )
            // Provider output is untrusted input: sanitize it like requested tags.
            OsmTagText.sanitize(response.suggestedTags)
        } catch (e: CancellationException) {
            // Rethrown so the caller's cancellation propagates instead of being reported as an
            // unreachable provider.
            throw e
        } catch (_: Exception) {
            return unresolved(niche, "the AI provider could not be reached")
        }

        if (aiTags.isEmpty()) return unresolved(niche, "the AI provider returned no valid map tags")

        // Remember the answer; a failed save does not fail the resolution.
        try {
            // The tags are saved as the text from format so that a later load can parse them back.
            store?.save(niche, OsmTagText.format(aiTags))
        } catch (_: Exception) {
        }
        return Resolution(aiTags, Source.AI)
    }

    private fun unresolved(niche: String, reason: String): Resolution {
        // The AI failure reason is kept even when the keyword fallback supplies tags.
        val fallback = NicheTags.keywordFallback(niche)
        return if (fallback != null) Resolution(fallback, Source.FALLBACK, reason)
        else Resolution(emptyList(), Source.NONE, reason)
    }

    companion object {
        const val DEFAULT_AI_TIMEOUT_MS = 5_000L
    }
}
