/*
 * Checks that a niche whose tags are already in the store resolves from them with source SAVED,
 * and that a tag value holding a semicolon comes back whole through the OsmTagText format.
 */
package com.evtalio.core.osm

import com.evtalio.core.model.NicheTag
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class NicheTagResolverTest {

    @Test
    fun savedTagsWithAMultiValueAreReused() = runBlocking {
        val saved = mutableMapOf<String, String>()
        val store = object : NicheTagStore {
            override suspend fun load(niche: String) = saved[niche]
            override suspend fun save(niche: String, tags: String) { saved[niche] = tags }
        }
        val tags = listOf(NicheTag("amenity", "fast_food"), NicheTag("cuisine", "pizza;burger"))
        // The tags are saved in the same text form the resolver reads back.
        store.save("zorb slope", OsmTagText.format(tags))
        assertEquals(
            NicheTagResolver.Resolution(tags, NicheTagResolver.Source.SAVED),
            NicheTagResolver(null, store).resolve("zorb slope"),
        )
    }
}
