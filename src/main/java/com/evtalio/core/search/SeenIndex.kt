package com.evtalio.core.search

import com.evtalio.core.model.Lead

/**
 * Fingerprints of leads seen before. A lead counts as seen when any of its [LeadFingerprint.of] fingerprints is in
 * the set.
 */
class SeenIndex(fingerprints: Collection<String> = emptyList()) {
    private val set = HashSet(fingerprints)

    /**
     * Counts distinct fingerprints, not leads, because one lead can contribute several.
     */
    val size: Int get() = set.size
    /** Number of stored OSM element ids (node, way or relation). */
    val osmCount: Int get() = set.count { it.startsWith("id:node/") || it.startsWith("id:way/") || it.startsWith("id:relation/") }

    /** Whether the source element with this id was seen; ids are stored as `id:` plus the trimmed, lower-cased id. */
    fun containsSource(sourceId: String): Boolean =
        set.contains("id:" + sourceId.trim().lowercase())

    /**
     * A single shared fingerprint is enough to mark the lead as seen.
     */
    operator fun contains(lead: Lead): Boolean = LeadFingerprint.of(lead).any { it in set }

    /** Drops every lead seen before. Returns the input unchanged when the index is empty. */
    fun filter(leads: List<Lead>): List<Lead> =
        if (set.isEmpty()) leads else leads.filterNot { contains(it) }

    companion object {
        /**
         * Seen index for one search: the stored fingerprints plus those of saved leads whose normalized city and
         * niche match this search.
         */
        fun forSearch(stored: Collection<String>, saved: List<Lead>, city: String, niche: String): SeenIndex {
            val c = SearchKey.norm(city); val n = SearchKey.norm(niche)
            // Saved leads count only when both city and niche normalize equal to this search's.
            val legacy = saved
                .filter { SearchKey.norm(it.city) == c && SearchKey.norm(it.niche) == n }
                .flatMap { LeadFingerprint.of(it) }
            // Fingerprints present in both stored and saved leads appear once, because the index
            // is a set.
            return SeenIndex(stored + legacy)
        }
    }
}
