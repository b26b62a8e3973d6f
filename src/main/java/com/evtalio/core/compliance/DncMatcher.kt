/*
 * Sorts do-not-contact entries into phone, email and domain sets, then checks each lead's phones,
 * emails and website against them, running both sides through the same normalizers where possible.
 */
package com.evtalio.core.compliance

import com.evtalio.core.model.Lead
import com.evtalio.core.normalize.EmailNormalizer
import com.evtalio.core.normalize.PhoneNormalizer
import com.evtalio.core.normalize.WebsiteClassifier
import com.evtalio.core.websearch.WebCandidateFilter

/**
 * Matches leads against a do-not-contact list. Accepts phone numbers, email addresses
 * (or bare domains). A lead is blocked if any of its phones, emails, or website-domain matches.
 */
class DncMatcher(entries: Collection<String>) {
    private val phones = HashSet<String>()
    private val emails = HashSet<String>()
    private val domains = HashSet<String>()

    init {
        // Entries are trimmed, lowercased and stripped of blanks; one with '@' is an email, one
        // with a letter and a dot is a domain, anything else a phone.
        for (raw in entries.map { it.trim().lowercase() }.filter { it.isNotEmpty() }) {
            when {
                raw.contains('@') -> emails.add(EmailNormalizer.normalize(raw) ?: raw)
                raw.any { it.isLetter() } && raw.contains('.') -> {
                    val host = WebsiteClassifier.hostOf(raw)
                    // Hosts are cut to their registrable domain, so an entry for a subdomain
                    // covers the whole site; the raw text is kept when that yields null.
                    domains.add(host?.let { WebCandidateFilter.registrableDomain(it) } ?: raw)
                }
                else -> {
                    // Both raw and normalized forms are stored, so a lead phone can match either.
                    phones.add(raw)
                    PhoneNormalizer.normalize(raw)?.let { phones.add(it) }
                }
            }
        }
    }

    val isEmpty: Boolean get() = phones.isEmpty() && emails.isEmpty() && domains.isEmpty()

    fun blocks(lead: Lead): Boolean {
        if (isEmpty) return false
        for (p in listOfNotNull(lead.phone) + lead.otherPhones) {
            val n = p.lowercase()
            if (n in phones) return true
            PhoneNormalizer.normalize(p)?.let { if (it in phones) return true }
        }
        for (e in listOfNotNull(lead.email) + lead.otherEmails) {
            // Lead emails are only trimmed and lowercased here, not passed through
            // EmailNormalizer.
            if (e.trim().lowercase() in emails) return true
        }
        // Domain matching never applies to websites that WebsiteClassifier counts as social.
        if (domains.isNotEmpty() && hasWebsiteDomain(lead)) {
            val host = lead.website?.let { WebsiteClassifier.hostOf(it) }?.let { WebCandidateFilter.registrableDomain(it) }
            if (host != null && host in domains) return true
        }
        return false
    }

    fun filter(leads: List<Lead>): List<Lead> = if (isEmpty) leads else leads.filterNot { blocks(it) }

    private fun hasWebsiteDomain(lead: Lead): Boolean =
        !lead.website.isNullOrBlank() && !WebsiteClassifier.isSocial(lead.website)
}
