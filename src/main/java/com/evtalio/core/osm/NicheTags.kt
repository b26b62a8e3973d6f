package com.evtalio.core.osm

import com.evtalio.core.model.NicheTag

/**
 * Curated OpenStreetMap tag queries for common lead-gen niches.
 *
 * Entries are kept to the highest-precision tags only, since matching is done
 * by exact OSM tags rather than by name or fuzzy search.
 */
object NicheTags {

    /**
     * Keys must stay lowercase and trimmed, because resolve() lowercases and trims its input
     * before the lookup. mapOf keeps insertion order, so resolve()'s loose match tries entries in
     * declaration order. For example, "dent" hits "dental clinic" before any later key.
     */
    private val builtins: Map<String, List<NicheTag>> = mapOf(
        // --- Health & wellness ---
        "dental clinic" to listOf(NicheTag("amenity", "dentist"), NicheTag("healthcare", "dentist")),
        "dentist" to listOf(NicheTag("amenity", "dentist"), NicheTag("healthcare", "dentist")),

        // --- Food ---
        "restaurant" to listOf(NicheTag("amenity", "restaurant")),

        // --- Fitness ---
        "gym" to listOf(NicheTag("leisure", "fitness_centre")),

        // --- Beauty ---
        "salon" to listOf(NicheTag("shop", "hairdresser"), NicheTag("shop", "beauty")),

        // --- Education ---
        "school" to listOf(NicheTag("amenity", "school")),

        // --- Retail ---
        "pharmacy" to listOf(NicheTag("amenity", "pharmacy")),

        // --- Services ---
        "real estate" to listOf(NicheTag("office", "estate_agent")),

        // --- Hospitality ---
        "hotel" to listOf(NicheTag("tourism", "hotel")),

        // --- Auto ---
        "car workshop" to listOf(NicheTag("shop", "car_repair")),
    )

    // Ordered keyword -> tags table. First match wins, so more specific keywords
    // must come before more generic ones (e.g. "dental"/"dentist" before a generic
    // "health"). Keywords are checked with contains() on a space-padded, lowercased
    // niche string, so a keyword with a trailing space ("car ", "vet ") only
    // matches at the end of a word.
    private val keywordTags: List<Pair<List<String>, List<NicheTag>>> = listOf(
        // --- Health & wellness ---
        listOf("dental", "dentist", "orthodon") to listOf(
            NicheTag("amenity", "dentist"), NicheTag("healthcare", "dentist"),
        ),
        listOf("clinic", "medical", "doctor", "physician", "health") to listOf(
            NicheTag("amenity", "clinic"), NicheTag("amenity", "doctors"),
            NicheTag("healthcare", "clinic"),
        ),
        listOf("hospital") to listOf(NicheTag("amenity", "hospital")),
        listOf("veterin", "vet ", "pet ") to listOf(NicheTag("amenity", "veterinary")),
        listOf("pharmac", "chemist", "drug store") to listOf(NicheTag("amenity", "pharmacy")),

        // --- Food & hospitality ---
        listOf("restaurant", "food", "dining", "eatery") to listOf(
            NicheTag("amenity", "restaurant"), NicheTag("amenity", "fast_food"),
        ),
        listOf("cafe", "coffee") to listOf(NicheTag("amenity", "cafe")),
        listOf("bakery", "bakeries") to listOf(NicheTag("shop", "bakery")),

        // --- Wellness / fitness ---
        listOf("gym", "fitness", "yoga", "pilates") to listOf(
            NicheTag("leisure", "fitness_centre"), NicheTag("leisure", "sports_centre"),
        ),
        listOf("salon", "beauty", "barber", "hair", "spa") to listOf(
            NicheTag("shop", "hairdresser"), NicheTag("shop", "beauty"),
        ),

        // --- Education ---
        listOf("school", "academy", "tuition", "coaching", "college", "institute") to listOf(
            NicheTag("amenity", "school"), NicheTag("amenity", "college"),
        ),

        // --- Hospitality ---
        listOf("hotel", "guest house", "guesthouse", "hostel") to listOf(
            NicheTag("tourism", "hotel"), NicheTag("tourism", "guest_house"),
        ),

        // --- Services ---
        listOf("real estate", "property", "estate agent") to listOf(NicheTag("office", "estate_agent")),
        listOf("lawyer", "law firm", "legal", "attorney", "advocate") to listOf(NicheTag("office", "lawyer")),
        listOf("accountant", "accounting", "audit", "tax ") to listOf(NicheTag("office", "accountant")),

        // --- Auto ---
        listOf("car ", "auto", "mechanic", "garage", "workshop", "tyre") to listOf(
            NicheTag("shop", "car_repair"), NicheTag("shop", "car"),
        ),

        // --- Retail & generic commerce ---
        listOf("bank") to listOf(NicheTag("amenity", "bank")),
        listOf("supermarket", "grocery", "mart") to listOf(
            NicheTag("shop", "supermarket"), NicheTag("shop", "convenience"),
        ),
        listOf("clothing", "boutique", "fashion", "tailor", "garment") to listOf(
            NicheTag("shop", "clothes"), NicheTag("shop", "tailor"),
        ),
        listOf("electronic", "mobile", "computer", "laptop") to listOf(
            NicheTag("shop", "electronics"), NicheTag("shop", "mobile_phone"), NicheTag("shop", "computer"),
        ),
        listOf("jewel", "gold") to listOf(NicheTag("shop", "jewelry")),
        listOf("furniture") to listOf(NicheTag("shop", "furniture")),
        listOf("photograph", "photo studio") to listOf(
            NicheTag("shop", "photo"), NicheTag("craft", "photographer"),
        ),

        // --- Services ---
        listOf("travel", "tour") to listOf(
            NicheTag("shop", "travel_agency"), NicheTag("office", "travel_agent"),
        ),
        listOf("insurance") to listOf(NicheTag("office", "insurance")),
        listOf("construction", "builder", "contractor") to listOf(
            NicheTag("office", "construction_company"), NicheTag("craft", "builder"),
        ),
        listOf("plumb") to listOf(NicheTag("craft", "plumber")),
        listOf("electrician") to listOf(NicheTag("craft", "electrician")),
        listOf("advertis", "marketing") to listOf(NicheTag("office", "advertising_agency")),
    )

    /**
     * Returns the built-in tag queries for [niche], matching case-insensitively on
     * a substring basis (so "Luxury Dental Clinic" still maps to "dental clinic"),
     * or null if there's no built-in match.
     */
    fun resolve(niche: String): List<NicheTag>? {
        // A blank niche trims to "", which every key contains, so the loose match below returns
        // the first entry's tags rather than null.
        val key = niche.trim().lowercase()
        // An exact hit returns here, so "dentist" gets its own entry and never falls through to
        // the looser match.
        builtins[key]?.let { return it }
        // Loose contains-match in either direction, so "dental clinic Kochi" and
        // a shortened "dental" both land on something sensible.
        return builtins.entries.firstOrNull { key.contains(it.key) || it.key.contains(key) }?.value
    }

    /**
     * This returns only the built-in keys. Niches that are reachable only through
     * keywordFallback() are not included.
     */
    fun knownNiches(): Set<String> = builtins.keys

    /**
     * Keyword match of [niche] against a curated table of OSM tags. Broader than
     * [resolve]'s map: it matches on substring keywords (e.g. "vet ", "pharmac",
     * "cafe"). Returns the tags of the first matching entry, or null if none match.
     */
    fun keywordFallback(niche: String): List<NicheTag>? {
        // Padding with spaces lets keywords with a trailing space ("car ", "vet ")
        // match at the end of the niche string too.
        val key = " ${niche.trim().lowercase()} "
        // Entries are tried in table order and the first hit wins, so " pet clinic " matches
        // "clinic" in the health entry before "pet " is reached. Keywords have no leading space,
        // so they also match inside longer words, as "gold" does in "goldsmith". A blank niche
        // pads to two spaces, matches no keyword and yields null.
        return keywordTags.firstOrNull { (words, _) ->
            words.any { key.contains(it) }
        }?.second
    }
}
