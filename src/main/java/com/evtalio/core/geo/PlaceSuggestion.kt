package com.evtalio.core.geo

/**
 * Um lugar sugerido pelo autocomplete.
 *
 * @param city cidade (ex. "Campina do Monte Alegre").
 * @param region mesorregião/região (ex. "Itapetininga").
 * @param state estado (ex. "São Paulo") — fallback da região.
 * @param country país por extenso.
 * @param countryCode código ISO-2 ("BR").
 * @param lat/lon centro do lugar.
 * @param osmType/osmId identificam o relation/way; sem isso não há área OSM.
 * @param bbox bounding box.
 */
data class PlaceSuggestion(
    val city: String,
    val region: String,
    val state: String,
    val country: String,
    val countryCode: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val osmType: String? = null,
    val osmId: Long? = null,
    val bbox: List<Double>? = null,
) {
    /** Rótulo de exibição: "Cidade, Região, País". */
    val label: String
        get() = listOf(city, region.ifBlank { state }, country)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(", ")

    /**
     * Id de área do Overpass, pronto para `area(id)`.
     * Prefixo fixo: relation +3600000000, way +2400000000.
     */
    val areaId: Long?
        get() = when (osmType) {
            "relation" -> osmId?.let { it + 3_600_000_000L }
            "way" -> osmId?.let { it + 2_400_000_000L }
            else -> null
        }

    /**
     * `true` se a região (ou o estado) desta sugestão condiz com [wanted];
     * [wanted] vazio ou nulo aceita qualquer região.
     */
    fun matchesRegion(wanted: String?): Boolean {
        // A null or whitespace-only value becomes empty here, so a blank typed state accepts any
        // region.
        val w = wanted?.trim().orEmpty()
        if (w.isEmpty()) return true
        // Comparison ignores case only, so accents and wording must match exactly; the state is
        // tried when the region differs.
        return region.equals(w, ignoreCase = true) || state.equals(w, ignoreCase = true)
    }
}
