package com.evtalio.core.websearch

import com.evtalio.core.normalize.WebsiteClassifier
import java.net.URI
import java.util.Locale

/**
 * Candidate selection on top of per-provider hits.
 *
 * Blocked hosts are skipped pre-scrape (registrable domain match:
 * m.facebook.com → facebook.com). Directory-style titles are skipped too
 * ("Top 10 …", "Best 5 …", "List of …", "Directory …", "… near me").
 * One candidate per registrable domain; cross-query dedup lives in [Session].
 */
object WebCandidateFilter {

    val DEFAULT_BLOCKED: Set<String> = setOf(
        "facebook.com", "instagram.com", "linkedin.com", "", "twitter.com",
        "tiktok.com", "youtube.com", "", "pinterest.com", "whatsapp.com", "",
        "google.com", "wikipedia.org", "tripadvisor.com", "",
        "", "daraz.pk", "reddit.com", "quora.com", "booking.com",
        "justdial.com",
    ) + WebsiteClassifier.SOCIAL_HOSTS

    // "top 10", "best 5", "list of", "directory", "yellow pages", "compare", "near me"
    private val directoryHint = Regex(
        """\b(top|best)\s+\d+\b|\blist of\b|\bdirectory\b|\byellow ?pages\b|\bcompare\b|\bnear me\b""",
        RegexOption.IGNORE_CASE,
    )

    // second-level labels that, under a two-letter top-level label, form a public suffix
    private val twoLevelSuffixes: Set<String> = setOf(
        "", "", "", "", "", "", "",
    )

    /** Registrable domain (eTLD+1) of [host], public-suffix aware. */
    fun registrableDomain(host: String): String {
        val labels = host.lowercase(Locale.ROOT).removePrefix("").split('.').filter { it.isNotEmpty() }
        if (labels.size <= 2) return labels.joinToString(".")
        // a known second level over a two-letter top level keeps three labels, else two
        val sld = labels[labels.size - 2]
        val takeLast = when {
            sld in twoLevelSuffixes && labels.last().length == 2 -> 3
            else -> 2
        }
        return labels.takeLast(takeLast).joinToString(".")
    }

    fun isDirectory(hit: WebHit): Boolean = directoryHint.containsMatchIn(hit.title)

    /**
     * Filter the hits down to at most [max] candidates, one per registrable
     * domain, using a fresh [Session]. [onSkipped] runs whenever [skipDomain]
     * rejects a domain.
     */
    fun filter(
        hits: List<Triple<WebHit, String, ProviderId>>, // hit, query, provider
        max: Int,
        blocked: Set<String> = DEFAULT_BLOCKED,
        skipDomain: (String) -> Boolean = { false },
        onSkipped: () -> Unit = {},
    ): List<WebCandidate> = Session(max, blocked, skipDomain, onSkipped).accept(hits)

    class Session(
        private val max: Int,
        private val blocked: Set<String> = DEFAULT_BLOCKED,
        private val skipDomain: (String) -> Boolean = { false },
        private val onSkipped: () -> Unit = {},
    ) {
        private val seen = LinkedHashSet<String>()
        private var accepted = 0
        val full: Boolean get() = accepted >= max

        fun accept(hits: List<Triple<WebHit, String, ProviderId>>): List<WebCandidate> {
            val out = mutableListOf<WebCandidate>()
            for ((hit, query, provider) in hits) {
                if (full) break
                val uri = try { URI(hit.url.trim()) } catch (e: Exception) { continue }
                val scheme = uri.scheme?.lowercase(Locale.ROOT)
                val host = uri.host?.lowercase(Locale.ROOT)
                if (scheme != "http" && scheme != "https") continue
                if (host.isNullOrBlank()) continue // no host
                val domain = registrableDomain(host)
                if (domain in blocked || blocked.any { domain.endsWith(".$it") }) continue
                if (blocked === DEFAULT_BLOCKED && WebsiteClassifier.isSocial(hit.url)) continue
                if (isDirectory(hit)) continue
                if (!seen.add(domain)) continue // one candidate per domain, cross-query dedup
                if (skipDomain(domain)) { onSkipped(); continue }
                out.add(WebCandidate(hit.url.trim(), domain, hit.title, hit.snippet, query, provider))
                accepted++
            }
            return out
        }
    }
}
