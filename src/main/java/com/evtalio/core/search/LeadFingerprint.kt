package com.evtalio.core.search

import com.evtalio.core.model.Lead
import com.evtalio.core.normalize.PhoneNormalizer

/**
 * What makes two leads the "same business".
 *
 * Two independent signals:
 *   - the source id, and
 *   - a *normalised name paired with* a phone or address.
 *
 * The name is never used on its own, so two different branches of a chain with
 * the same name don't collapse into one.
 */
object LeadFingerprint {

    // Descriptor words that change between otherwise-identical listings,
    // e.g. "Acme Ltd", "Acme Limited" and "Acme".
    private val noise = setOf(
        "the", "ltd", "limited", "llc", "inc", "pvt", "private",
        "co", "company", "plc", "pllc", "and",
    )

    /** Normalised name with the noise words removed. */
    fun normName(name: String): String =
        SearchKey.norm(name.replace("&", " and "))
            .split(' ')
            .filter { it.isNotEmpty() && it !in noise }
            .joinToString(" ")

    fun normAddress(address: String): String = SearchKey.norm(address)

    private fun digits(phone: String): String {
        // When normalisation yields null, the raw text is used instead, so an unparseable number
        // still contributes its digits.
        val e164 = PhoneNormalizer.normalize(phone) ?: phone
        return e164.filter { it.isDigit() }
    }

    /**
     * Every key a lead registers under — its source id plus any name+contact
     * keys, so a new result is recognised by whichever signal it shares.
     */
    fun of(lead: Lead): Set<String> {
        // The id key is always present and comes first. Trimming and lowercasing let ids that
        // differ only in case or outer spaces match.
        val out = linkedSetOf("id:" + lead.sourceId.trim().lowercase())
        val n = normName(lead.name)
        // A name made only of noise words, such as "The Company", normalises to empty and leaves
        // the lead with just its id key.
        if (n.isNotEmpty()) {
            // Numbers with fewer than 7 digits add no key.
            for (p in lead.allPhones.map { digits(it) }.filter { it.length >= 7 }) {
                out.add("np:$n|$p")
            }
            lead.address?.let { a ->
                val na = normAddress(a)
                // Normalised addresses shorter than 6 characters add no key.
                if (na.length >= 6) out.add("na:$n|$na")
            }
        }
        return out
    }
}
