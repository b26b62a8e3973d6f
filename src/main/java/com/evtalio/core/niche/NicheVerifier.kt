package com.evtalio.core.niche

import com.evtalio.core.model.NicheTag
import com.evtalio.core.model.OsmElement

/**
 * Grounds leads to the user's CHOSEN niche and rejects others.
 *
 * Design: a fixed taxonomy of industry families, each with term patterns. A lead matches
 * the client's niche when its text hits one of the FAMILIES the niche targets (or the
 * niche's own-domain terms when no family fits). A lead whose identity texts carry one of
 * the other families instead is rejected.
 */
object NicheVerifier {

    /** An industry family = alias patterns (identify the family from the niche string) and
     *  the broader domain term patterns to scan the business's own text. */
    class Family(val id: String, val generic: Boolean, val aliases: Regex, val terms: Regex)

    /**
     * Only a leading word boundary is added, so each term matches as a word prefix ("dent" hits
     * "dentist" and "dental"). A term ends at a word boundary only where the pattern itself
     * carries one, as in "vet\\b".
     */
    private fun family(id: String, aliases: String, terms: String, generic: Boolean = false) =
        Family(id, generic, Regex("\\b(?:$aliases)", RegexOption.IGNORE_CASE),
            Regex("\\b(?:$terms)", RegexOption.IGNORE_CASE))

    private val families = listOf(
        family("dental", "dent|orthodont|teeth|tooth",
            "dent|orthodont|endodont|periodont|teeth|tooth|oral care"),
        family("veterinary", "vet\\b|vets\\b|veterinar|animal clinic|pet clinic",
            "vet\\b|vets\\b|veterinar|animal (?:clinic|hospital)|pet (?:clinic|care|hospital)"),
        family("pharmacy", "pharmac|chemist|drug ?store|medical store",
            "pharmac|chemist|drug ?store|medical store|medicine"),
        family("hospital", "hospital",
            "hospital|medical cent(?:er|re)", generic = true),
        family("medical", "doctor|physician|clinic|medical|general practi|surgeon|health ?care",
            "doctor|physician|clinic|medical|surgeon|health ?care|dr\\.", generic = true),
        family("carehome", "care home|nursing home|elderly|assisted living|residential care",
            "care home|nursing home|elderly|assisted living|residential care|senior living"),
        family("gym", "gym|fitness|crossfit|health club|workout",
            "gym|fitness|crossfit|health club|workout|bodybuild|athletic club"),
        family("beauty", "salon|beauty|hair|barber|spa\\b|makeup|parlou?r|nail",
            "salon|beauty|hair|barber|spa\\b|makeup|parlou?r|nail|cosmetic|grooming"),
        family("restaurant", "restaurant|cafe|café|bistro|eatery|diner|grill|pizzeria|steak|bbq|food",
            "restaurant|cafe|café|bistro|eatery|diner|grill|pizz|steak|bbq|kitchen|dining|food"),
        family("bakery", "bakery|bake|cake|pastry|sweets",
            "bakery|bake|cake|pastry|sweets|confection"),
        family("hotel", "hotel|resort|motel|hostel|guest ?house|lodging|accommodation",
            "hotel|resort|motel|hostel|guest ?house|lodg|accommodation|inn\\b"),
        family("school", "school|academy|college|institute|kindergarten|montessori|education|tutor",
            "school|academy|college|institute|kindergarten|montessori|education|tutor|learning"),
        family("realestate", "real estate|realtor|realty|estate agen|propert|housing",
            "real estate|realtor|realty|estate agen|propert|housing|homes\\b"),
        family("auto", "car |auto|garage|mechanic|workshop|tyre|tire|motor",
            "auto|car (?:repair|service|workshop|care)|garage|mechanic|workshop|tyre|tire|motor"),
        family("legal", "law|lawyer|attorney|advocate|solicitor|legal",
            "law|lawyer|attorney|advocate|solicitor|legal|barrister"),
        family("accounting", "account|tax|bookkeep|audit|cpa\\b",
            "account|tax|bookkeep|audit|cpa\\b"),
        family("plumbing", "plumb|sanitary", "plumb|sanitary|pipe|drain"),
        family("electrical", "electric", "electric|wiring|rewind"),
        family("cleaning", "clean|janitor|maid|housekeeping",
            "clean|janitor|maid|housekeeping|laundry"),
        family("solar", "solar|photovoltaic|renewable", "solar|photovoltaic|renewable|\\bpv\\b|inverter"),
        family("travel", "travel|tour|visa|ticket", "travel|tour|visa|ticket|umrah|hajj|holiday"),
        family("it", "software|web design|web development|it service|app develop|developer",
            "software|web (?:design|development)|it (?:service|solution)|app develop|developer|digital solution"),
        family("marketing", "marketing|advertis|seo\\b|digital agency",
            "marketing|advertis|seo\\b|digital agency|branding|social media"),
        family("construction", "construct|builder|contractor|civil|architect",
            "construct|builder|contractor|civil|architect|renovat"),
        family("furniture", "furniture|interior", "furniture|interior|decor|sofa"),
        family("jewellery", "jewel|gold", "jewel|gold|diamond"),
        family("clothing", "cloth|boutique|fashion|apparel|tailor",
            "cloth|boutique|fashion|apparel|tailor|garment|wear\\b"),
        family("electronics", "electronic|mobile|computer|laptop",
            "electronic|mobile|computer|laptop|gadget"),
        family("photography", "photograph|videograph", "photograph|videograph|wedding shoot"),
        family("grocery", "grocery|supermarket|mart\\b", "grocery|supermarket|mart\\b|general store")
    )

    /** Words too generic to build a fallback own-domain term from ("shop", "services"…). */
    private val stop = setOf(
        "and", "the", "for", "in", "of", "near", "best", "top", "services", "service",
        "shop", "shops", "company", "companies", "store", "stores", "center", "centre",
        "centers", "centres", "agency", "agencies", "business"
    )

    /** Crude stemmer ("chiropractors" → "chiroprac"…) so own-domain terms survive plurals. */
    private fun stem(t: String): String {
        var s = t.lowercase()
        s = when {
            s.endsWith("ies") && s.length > 4 -> s.dropLast(3) + "y"
            s.endsWith("es") && s.length > 4 -> s.dropLast(2)
            s.endsWith("s") && s.length > 3 -> s.dropLast(1)
            else -> s
        }
        // Truncation keeps at least 4 characters and otherwise drops the last 3, so the
        // leading-boundary regex matches the stem as a prefix. For example, "chiropractors"
        // becomes "chiropractor" (12), then take(9) gives "chiroprac". "studies" becomes "study",
        // then take(4) gives "stud".
        return s.take(maxOf(4, s.length - 3)) // truncate → matches on the stem itself
    }

    class Profile(val niche: String, internal val targets: List<Family>, internal val own: Regex?) {
        internal fun matches(text: String): Boolean = count(text) > 0
        internal fun count(text: String): Int {
            // Blank text counts as zero, so matches() is false for it.
            if (text.isBlank()) return 0
            val t = text.lowercase()
            return targets.sumOf { it.terms.findAll(t).count() } + (own?.findAll(t)?.count() ?: 0)
        }
    }

    /** Build the query's niche profile ONCE (binds the raw niche string to its target
     *  families + an own-domain fallback term). */
    fun profile(niche: String): Profile {
        val n = niche.trim().lowercase()
        var targets = families.filter { it.aliases.containsMatchIn(n) }
        // If a specific (non-generic) family matched, drop generics like "medical/hospital";
        // generics are only kept for a generic-only niche like "doctor".
        if (targets.any { !it.generic }) targets = targets.filter { !it.generic }
        val words = Regex("[\\p{L}\\p{N}]+").findAll(n).map { it.value }
            .filter { it.length >= 3 && it !in stop }.toList()
        // An own-domain regex is built only when no family matched. If every word is shorter than
        // 3 characters or a stop word (e.g. "best shop"), targets is empty and own is null, so the
        // profile matches nothing and count is always 0.
        val own = if (targets.isEmpty() && words.isNotEmpty()) {
            Regex("\\b(?:${words.joinToString("|") { Regex.escape(stem(it)) }})", RegexOption.IGNORE_CASE)
        } else null
        return Profile(niche, targets, own)
    }

    /**
     * True if [text] carries another specific industry family that is NOT this profile's
     * target family and NOT the profile's own domain.
     */
    private fun otherFamilyIn(p: Profile, text: String): Boolean {
        if (text.isBlank()) return false
        val t = text.lowercase()
        // Generic families never trigger rejection. A text that also hits the own-domain term is
        // not rejected.
        return families.any { f ->
            !f.generic && f !in p.targets && f.terms.containsMatchIn(t) &&
                p.own?.containsMatchIn(t) != true
        }
    }

    private val directoryName = Regex(
        "\\b(?:top|best)\\s+\\d+\\b|\\blist of\\b|\\bdirectory\\b|\\byellow ?pages\\b" +
            "|\\bcompare\\b|\\blistings?\\b|\\bnear me\\b|\\breviews? of\\b|\\b\\d+\\s+best\\b" +
            "|\\bfind (?:a|the best)\\b", RegexOption.IGNORE_CASE)
    /**
     * The segment must end at a slash or at the end of the URL, so "/blogger" does not count.
     */
    private val directoryUrl = Regex(
        "/(?:directory|listing|listings|category|categories|top-\\d+|best-\\d+|blog|news|article|articles)(?:/|$)",
        RegexOption.IGNORE_CASE)

    /** Names, titles or URLs that look like a web LISTICLE / aggregator, not a single business
     *  ("Top 10 Best Dentists…", "The List of…", "Yellow Pages…"). */
    fun looksLikeDirectory(name: String, title: String = "", url: String = ""): Boolean =
        directoryName.containsMatchIn(name) || directoryName.containsMatchIn(title) ||
            directoryUrl.containsMatchIn(url)

    /**
     * Web lead: MATCH when the name or a strong identity text hits the niche. Otherwise,
     * another family in those texts rejects it, and page text / snippet must clearly confirm.
     */
    fun verifyWeb(profile: Profile, e: NicheEvidence): NicheVerdict {
        // Listicles / link-farms are never an actionable business lead.
        if (looksLikeDirectory(e.name, e.strong.firstOrNull().orEmpty(), e.url)) {
            // This runs before niche matching, so a listicle whose name contains the niche is
            // still DIRECTORY. Only the first strong text is used as the title.
            return NicheVerdict.DIRECTORY
        }
        val strongTexts = listOf(e.name) + e.strong
        // This runs before the other-family check, so a strong text naming both the niche and
        // another industry is a MATCH.
        if (strongTexts.any { profile.matches(it) }) return NicheVerdict.MATCH
        // A reliable business-identity text that SHOWS a different industry → rejection.
        // Only the strong texts are checked here, not pageText/snippet.
        if (strongTexts.any { otherFamilyIn(profile, it) }) return NicheVerdict.UNRELATED
        // Otherwise require clear on-domain evidence on the page, or on the snippet backed by the page.
        val onPage = profile.count(e.pageText.take(8000))
        val onSnippet = profile.matches(e.snippet)
        // Page hits alone need at least 3. A snippet hit needs at least 1 page hit. For example,
        // snippet yes with page 1 gives MATCH, but snippet no with page 2 gives UNRELATED.
        return if (onPage >= 3 || (onSnippet && onPage >= 1))
            NicheVerdict.MATCH else NicheVerdict.UNRELATED
    }

    /**
     * Places lead: MATCH only when the place's OWN published identity (name + type list)
     * lands on the profile's target families/own-domain terms.
     */
    fun verifyPlace(profile: Profile, name: String, types: List<String>, primaryType: String?): NicheVerdict {
        // Underscores become spaces so "pet_clinic" can hit "pet (?:clinic...)". Inside
        // "dental_clinic" the underscore is a word character, so "\\bclinic" would not match.
        val typeText = (types + listOfNotNull(primaryType)).joinToString(" ") { it.replace('_', ' ') }
        // Only the name is checked for directory wording. Places have no other-family rejection
        // and are either MATCH or UNRELATED.
        if (looksLikeDirectory(name)) return NicheVerdict.DIRECTORY
        return if (profile.matches(name) || profile.matches(typeText)) NicheVerdict.MATCH else NicheVerdict.UNRELATED
    }

    /** OSM: MATCH when the element carries one of the niche's mapped tags; no tags for
     *  the niche → every element passes. */
    fun osmMatches(el: OsmElement, tags: List<NicheTag>): Boolean =
        if (tags.isEmpty()) true else tags.any { el.tags[it.key] == it.value }
}
