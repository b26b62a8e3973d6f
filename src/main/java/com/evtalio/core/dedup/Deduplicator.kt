package com.evtalio.core.dedup

import com.evtalio.core.model.ContactAlt
import com.evtalio.core.model.Lead
import com.evtalio.core.model.Sources
import com.evtalio.core.normalize.ContactRanker
import com.evtalio.core.normalize.EmailNormalizer
import com.evtalio.core.normalize.PhoneNormalizer
import com.evtalio.core.normalize.WebsiteClassifier
import com.evtalio.core.normalize.hasRealWebsite
import com.evtalio.core.websearch.WebCandidateFilter
import java.net.URI

/** Pure merge/dedupe logic. Keeps one lead per real business. */
object Deduplicator {

    /**
     * Legal suffixes and filler words are ignored, so "Ali Traders Pvt Ltd" and "Ali Traders" both
     * reduce to {ali, traders} and score 1.0.
     */
    private val STOP = setOf("the", "and", "of", "a", "pvt", "ltd", "limited", "private",
        "co", "inc", "llc", "smc")

    /** Add [incoming] leads to [existing], returning the merged list (no duplicates). */
    fun merge(existing: List<Lead>, incoming: List<Lead>): List<Lead> {
        val result = existing.toMutableList()
        for (neu in incoming) {
            // Matches are looked up in the growing result, so two duplicates within [incoming]
            // also collapse. The earlier one becomes the held record.
            val idx = findMatchIndex(result, neu)
            if (idx < 0) {
                result.add(neu)
            } else {
                result[idx] = mergeInto(result[idx], neu)
            }
        }
        return result
    }

    /**
     * [old] (held record) + [neu] (re-discovered). Usually the old record wins and fills
     * its gaps — but when the re-discovered record is a web/places one and the old
     * record was a map result (`osm`), the web record becomes PRIMARY while the old
     * record's differing phone/email are kept as ALTERNATES. Info must be ADDED, never thinned.
     */
    internal fun mergeInto(old: Lead, neu: Lead): Lead {
        val webWins = old.origin == Sources.OSM &&
            (neu.origin == Sources.WEB || neu.origin == Sources.PLACES)
        if (!webWins) return fillEmpty(old, neu)
        // Arguments are swapped, so the web record acts as the held one. The map record's
        // differing phone/email then land in alternates through fillEmpty.
        val primary = fillEmpty(neu, old)
        return primary.copy(
            // a rediscovered record keeps the HELD record's identity
            id = old.id,
            sourceId = old.sourceId,
            name = old.name.ifBlank { primary.name },
            pitch = old.pitch ?: primary.pitch, // never let a good pitch vanish behind a blank one
            status = old.status,                // rediscovery never clobbers user state
            createdAt = old.createdAt,
            origin = Sources.MERGED,
        )
    }

    fun findMatchIndex(pool: List<Lead>, lead: Lead): Int {
        // Priority runs source id, then normalized phone, then normalized email, then cross-origin
        // signals. The first pool entry that hits wins.
        val bySource = pool.indexOfFirst { it.sourceId == lead.sourceId }
        if (bySource >= 0) return bySource
        // A phone that fails to normalize skips phone matching rather than comparing raw strings.
        val phoneKey = lead.phone?.let { PhoneNormalizer.normalize(it) }
        if (phoneKey != null) {
            val i = pool.indexOfFirst { it.phone?.let { p -> PhoneNormalizer.normalize(p) } == phoneKey }
            if (i >= 0) return i
        }
        val emailKey = lead.email?.let { EmailNormalizer.normalize(it) }
        if (emailKey != null) {
            val i = pool.indexOfFirst { it.email?.let { e -> EmailNormalizer.normalize(e) } == emailKey }
            if (i >= 0) return i
        }
        // cross-origin: records from different origins for the SAME shop share no
        // source id — catch them by other signals (same domain, or near-identical
        // name + same city) instead of holding two records for one business
        return pool.indexOfFirst { crossOriginMatch(it, lead) }
    }

    private fun crossOriginMatch(a: Lead, b: Lead): Boolean {
        // Same-origin records match only by source id, phone or email, never by name or city.
        if (a.origin == b.origin) return false
        val sim = nameSimilarity(a.name, b.name)
        val domA = domainOf(a.website)
        val domB = domainOf(b.website)
        // A shared domain alone is not enough; at least half of the name tokens must also agree.
        if (domA != null && domA == domB && sim >= 0.5) return true // same domain + similar name
        if (sim >= 0.8 && a.city.trim().equals(b.city.trim(), ignoreCase = true)) {
            // same name-ish in the same city: require compatible addresses when both have one
            // (same-named branches on different roads are distinct shops)
            return addressCompatible(a.address, b.address)
        }
        return false
    }

    /** If both addresses exist and share too few meaningful tokens, treat as different branches. */
    private fun addressCompatible(a: String?, b: String?): Boolean {
        // With either address missing, the name-plus-city match stands.
        if (a.isNullOrBlank() || b.isNullOrBlank()) return true
        // Tokens of two characters or fewer are dropped. Example: "Mall Road Lahore" vs "Ferozpur
        // Road Lahore" share 2 of 4 tokens, 0.5, so they stay compatible.
        val ta = tokens(a).filter { it.length > 2 }.toSet()
        val tb = tokens(b).filter { it.length > 2 }.toSet()
        if (ta.isEmpty() || tb.isEmpty()) return true
        return jaccard(ta, tb) >= 0.3
    }

    /** Jaccard similarity of the two names' meaningful tokens, in [0,1]. */
    internal fun nameSimilarity(a: String, b: String): Double {
        val ta = tokens(a).filter { it !in STOP }.toSet()
        val tb = tokens(b).filter { it !in STOP }.toSet()
        // A name made only of stop words scores 0 and never matches by name; this also keeps
        // jaccard from dividing by an empty union.
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        return jaccard(ta, tb)
    }

    private fun jaccard(a: Set<String>, b: Set<String>): Double =
        a.intersect(b).size.toDouble() / a.union(b).size

    private fun tokens(s: String): List<String> =
        s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    private fun domainOf(website: String?): String? {
        // Social profile links are excluded because unrelated businesses share a social host.
        if (website.isNullOrBlank() || WebsiteClassifier.isSocial(website)) return null
        return try {
            // A bare host gets a scheme so URI can parse it; malformed input yields null.
            val w = if (website.startsWith("http")) website else "https://$website"
            URI(w).host?.let { WebCandidateFilter.registrableDomain(it) }
        } catch (_: Exception) {
            null
        }
    }

    /** Best primary phone after merge: the older record's, falling back to the newer's. */
    private fun phone(old: Lead, neu: Lead): String? = old.phone ?: neu.phone

    /** De-duplicate [all] into an "others" list that excludes [primary], capped at [cap]. */
    private fun mergeOthers(
        all: List<String>,
        primary: String?,
        cap: Int,
        key: (String) -> String,
    ): List<String> {
        val pk = primary?.let(key)
        val seen = HashSet<String>()
        // The first spelling per key is kept, and the cap applies after the primary is removed.
        // With a null primary nothing is excluded.
        return all.filter { key(it) != pk && seen.add(key(it)) }.take(cap)
    }

    private fun fillEmpty(old: Lead, neu: Lead): Lead {
        // never let a found website regress to one without a real website
        val upgradeWebsite = neu.hasRealWebsite() && !old.hasRealWebsite()
        val alts = (old.alternates + neu.alternates).distinctBy { it.type to it.value.lowercase() }.toMutableList()

        fun addAlt(
            alts: MutableList<ContactAlt>,
            type: String,
            oldV: String?,
            newV: String?,
            source: String?,
            at: Long?,
            same: (String, String) -> Boolean,
        ) {
            // An alternate is added only when both records hold a value and they differ. It
            // carries the newer record's source and timestamp.
            if (oldV != null && newV != null && !same(oldV, newV) &&
                alts.none { it.type == type && same(it.value, newV) }
            ) alts.add(ContactAlt(type, newV, source, at))
        }

        // any materially different number/email becomes an alternate (same==skipped)
        addAlt(alts, "phone", old.phone, neu.phone, neu.phoneSource, neu.verifiedAt) { a, b ->
            (PhoneNormalizer.normalize(a) ?: a) == (PhoneNormalizer.normalize(b) ?: b)
        }
        addAlt(alts, "email", old.email, neu.email, neu.emailSource, neu.verifiedAt) { a, b ->
            a.equals(b, ignoreCase = true)
        }
        val origin = if (old.origin == neu.origin) old.origin else Sources.MERGED
        return old.copy(
            name = old.name.ifBlank { neu.name },
            niche = old.niche.ifBlank { neu.niche },
            city = old.city.ifBlank { neu.city },
            area = old.area ?: neu.area,
            address = old.address ?: neu.address,
            phone = old.phone ?: neu.phone,
            email = old.email ?: neu.email,
            website = if (upgradeWebsite) neu.website else (old.website ?: neu.website),
            websiteStatus = when {
                // The status always follows whichever website was chosen.
                upgradeWebsite -> neu.websiteStatus
                old.website != null -> old.websiteStatus
                else -> neu.websiteStatus
            },
            phoneSource = old.phoneSource ?: neu.phoneSource,
            emailSource = old.emailSource ?: neu.emailSource,
            // keep whichever pitch exists — rediscovery must never erase a good pitch
            pitch = old.pitch ?: neu.pitch,
            // rediscovery refreshes the freshness stamp
            verifiedAt = neu.verifiedAt ?: old.verifiedAt,
            origin = origin,
            sourceUrl = old.sourceUrl ?: neu.sourceUrl,
            foundVia = old.foundVia ?: neu.foundVia,
            // search provenance survives the merge
            provider = old.provider ?: neu.provider,
            alternates = alts,
            // union of every number/email seen, minus the chosen primary — nothing captured is lost
            otherPhones = mergeOthers(old.allPhones + neu.allPhones, phone(old, neu), ContactRanker.MAX_OTHER_PHONES) { PhoneNormalizer.normalize(it) ?: it },
            otherEmails = mergeOthers(old.allEmails + neu.allEmails, old.email ?: neu.email, ContactRanker.MAX_OTHER_EMAILS) { it.lowercase() },
        ).withSocials(neu.socials)
    }
}
