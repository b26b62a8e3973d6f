package com.evtalio.core.websearch

/**
 * One business returned by Google Places Text Search (New), with its phone, website and address.
 */
data class PlaceHit(
    val placeId: String,
    val name: String,
    val address: String? = null,
    val phone: String? = null,        // normalized via PhoneNormalizer
    val website: String? = null,
    val types: List<String> = emptyList(),
    val primaryType: String? = null,  // human category label, e.g. "Hospital"
)
