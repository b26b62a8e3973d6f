package com.evtalio.core.model

import com.evtalio.core.compliance.DncMatcher
import com.evtalio.core.search.SeenIndex

/**
 * Everything needed to run one multi-source search.
 *
 * [dnc] is the optional do-not-call matcher; when null, rows aren't flagged.
 * [webRun] tells successive web passes apart. [seen] is the optional
 * cross-run dedup index.
 */
data class SearchRequest(
    val niche: String,
    val city: String,
    val areas: List<String> = emptyList(),
    val filter: String = "all",
    val contactEmail: String = "app-contact@mailhost.example",
    val overpassUrl: String = "https://overpass-api.de/api/interpreter",
    val crawlWebsites: Boolean = true,
    val sources: Set<String> = setOf(Sources.OSM),
    val osmTags: List<NicheTag> = emptyList(),
    val webQueryCount: Int = 4,
    val webPages: Int = 3,
    val dnc: DncMatcher? = null,
    val webRun: Int = 0,
    val seen: SeenIndex? = null,
    val country: String = "",
    val countryCode: String = "",
    val state: String = "",
    val areaId: Long? = null,
    val bbox: List<Double>? = null,
    val targetLimit: Int = 0,
    val lat: Double? = null,
    val lon: Double? = null,
    val requireContact: Boolean = false,
) {
    /** "City, State, Country" label; blank fields and duplicates dropped. */
    val locationLabel: String
        get() = listOf(city, state, country)
            .map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString(", ")

    /** Upper-cased country code; defaults to PK when blank. */
    val regionCode: String
        get() = countryCode.trim().uppercase().ifBlank { "PK" }
}
