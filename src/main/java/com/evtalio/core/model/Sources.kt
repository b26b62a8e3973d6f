package com.evtalio.core.model

/**
 * Scrape source ids a search can use. A source id is just a bare string
 * in a set.
 */
object Sources {
    const val OSM = "osm"
    const val WEB = "web"

    /**
     * withPlaces adds this id only when WEB is selected, places were requested and a key is
     * present.
     */
    const val PLACES = "places"

    const val MERGED = "merged"

    /** Adds [PLACES] when [WEB] is selected, places were asked for and a key
     *  exists; otherwise returns [sources] unchanged. */
    fun withPlaces(sources: Set<String>, usePlaces: Boolean, hasPlacesKey: Boolean): Set<String> =
        if (WEB in sources && usePlaces && hasPlacesKey) sources + PLACES else sources
}
