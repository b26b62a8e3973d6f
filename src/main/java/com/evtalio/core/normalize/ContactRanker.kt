package com.evtalio.core.normalize

import com.evtalio.core.websearch.WebCandidateFilter

/**
 * Orders the emails found on a website so a business's own domain rises to
 * the top — emails on the firm's registrable domain rank above third-party
 * addresses — and caps how many non-primary contacts are kept.
 */
object ContactRanker {

    const val MAX_OTHER_EMAILS = 5
    const val MAX_OTHER_PHONES = 4

    /**
     * De-dup [emails], then put the site's own domain first, preserving the
     * incoming order within each group. With no [siteUrl], this is just a
     * de-duped pass-through.
     */
    fun rankEmails(emails: List<String>, siteUrl: String?): List<String> {
        val siteDomain = siteUrl?.let(WebsiteClassifier::hostOf)
            ?.let(WebCandidateFilter::registrableDomain)
        val distinct = emails.distinct()
        // A null site URL, or a host or domain that can't be resolved, returns the de-duped list
        // unchanged.
        siteDomain ?: return distinct

        // partition keeps the input order inside each group. An address without '@' is compared as
        // a whole, so it lands in the other group unless it is itself the site's domain.
        val (own, other) = distinct.partition { email ->
            val domain = email.substringAfter('@')
            WebCandidateFilter.registrableDomain(domain) == siteDomain
        }
        return own + other
    }

    /** Non-primary picks: everything except [primary], de-duped, capped at [cap]. */
    fun others(all: List<String>, primary: String?, cap: Int): List<String> =
        all.filterNot { it == primary }.distinct().take(cap)
}
