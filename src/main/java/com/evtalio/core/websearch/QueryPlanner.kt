package com.evtalio.core.websearch

import com.evtalio.core.ai.AiProvider
import com.evtalio.core.model.AiTask
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Turns a niche + city into a bounded set of targeted query strings. Two strategies, tried in order:
 *
 *   1. AI-planned (when a provider is available) via [AiTask.QueryPlan]. Its output is sanitized to
 *      defend against prompt-injection in the model's reply.
 *   2. Deterministic template — always available, no AI. Guarantees discovery works with no AI
 *      configured at all.
 *
 * [plan] never calls a search: it only produces query strings. The result holds at most [count]
 * (clamped to [MAX_QUERIES]) distinct queries — the AI's first, topped up by the template.
 */
class QueryPlanner(
    private val ai: AiProvider? = null,
    private val aiTimeoutMs: Long = DEFAULT_AI_TIMEOUT_MS,
) {

    suspend fun plan(niche: String, city: String, count: Int = 4): List<String> {
        // The count is clamped, e.g. 0 becomes 1 and 9 becomes 5.
        val want = count.coerceIn(1, MAX_QUERIES)
        val aiQueries: List<String> = ai?.let {
            try {
                // On timeout this yields null, and orEmpty leaves the plan to the template alone.
                withTimeoutOrNull(aiTimeoutMs) {
                    val result = it.generate(AiTask.QueryPlan(niche = niche, city = city))
                    sanitize(result.text, city, want)
                }.orEmpty()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled caller is not treated as an AI failure.
                throw e
            } catch (_: Exception) {
                // Any other AI error also leaves only the template queries.
                emptyList()
            }
        }.orEmpty()

        // AI queries first (more targeted); the template tops up so the fan-out is always wide enough.
        return (aiQueries + fallback(niche, city)).distinctBy { it.lowercase() }.take(want)
    }

    companion object {
        const val MAX_QUERIES = 5
        const val DEFAULT_AI_TIMEOUT_MS = 2_000L
        private const val MAX_LEN = 120
        // Runs of digits and separators long enough to be a phone or registry number.
        private val digitsRun = Regex("""\d[\d\s().+-]{5,}\d""")

        /** Deterministic, dependency-free queries tuned to surface businesses in a niche + city. */
        fun fallback(niche: String, city: String): List<String> {
            val n = niche.trim()
            val c = city.trim()
            return listOf(
                "$n in $c",
                "$n $c contact",
                "best $n $c",
                "$n near $c phone number",
                "$n $c address",
            )
        }

        /** Defense-in-depth against a prompt-injected / hostile model reply: one query per line, bullet
         *  and numbering noise stripped, length- and character-bounded, the city scoped in, deduped. */
        fun sanitize(raw: String, city: String, max: Int): List<String> =
            raw.lineSequence()
                .map { it.trim().removePrefix("-").removePrefix("*").trim() }
                .map { it.replace(Regex("""^\d+[.)]\s*"""), "").trim('"', '\'', '`', ' ') }
                .filter { it.length in 3..MAX_LEN }
                // Drop any line carrying a redaction token, an e-mail or web marker, or a long digit run.
                .filter {
                    // The web and redaction markers are checked on the lowercased line. A digit
                    // run needs at least 7 characters, starting and ending with a digit, e.g.
                    // "555-1234" is dropped but "2024" is kept.
                    val lower = it.lowercase()
                    "@" !in it && "http" !in lower && "www." !in lower && "[redacted" !in lower && !digitsRun.containsMatchIn(it)
                }
                // Scope to the city if the model forgot to (case-insensitive containment).
                .map { if (it.contains(city, ignoreCase = true)) it else "$it $city" }
                .distinctBy { it.lowercase() }
                .take(max)
                .toList()
    }
}
