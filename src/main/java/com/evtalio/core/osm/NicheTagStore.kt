package com.evtalio.core.osm

/**
 * Persistence for the niche-to-tags cache, stored as the text
 * [OsmTagText.format] produces.
 */
interface NicheTagStore {
    /**
     * Null means nothing is saved, and the resolver then moves on to the AI provider.
     */
    suspend fun load(niche: String): String?
    suspend fun save(niche: String, tags: String)
}
