package com.evtalio.core.geo

/**
 * Local de uma busca, com o nível de sofisticação que a origem permite.
 *
 * A área OSM vem da sugestão escolhida: [areaId] (`area.id`) e, junto dele,
 * o [bbox] da sugestão.
 *
 * @param lat/lon centro da cidade.
 */
data class SearchLocation(
    val city: String,
    val state: String,
    val country: String,
    val countryCode: String,
    val areaId: Long? = null,
    val bbox: List<Double>? = null,
    val lat: Double? = null,
    val lon: Double? = null,
) {
    /** Rótulo de exibição: "Cidade, Estado, País" (trecho vazio ignorado). */
    val label: String
        get() = listOf(city, state, country)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString(", ")

    /** Completo o bastante pra montar uma query (cidade + país válidos). */
    val isComplete: Boolean
        get() = city.isNotBlank() && Countries.isValidCode(countryCode)

    companion object {
        /**
         * Monta um [SearchLocation] a partir do que o usuário digitou e da sugestão
         * escolhida (se houver). Exige só país + cidade; o estado sobe pela sugestão
         * e, na falta dela, fica como digitado.
         *
         * Uma sugestão só é aproveitada se for do mesmo país, da mesma cidade e do
         * mesmo estado que o usuário escreveu (ou ele não escreveu estado), para não
         * pegar a área OSM de uma cidade homônima.
         */
        fun from(
            countryCode: String,
            state: String,
            city: String,
            picked: PlaceSuggestion?,
        ): SearchLocation {
            val cc = countryCode.trim().uppercase()
            val c = city.trim()
            var s = state.trim()
            // All three checks must pass; a same-named city in another state or country leaves
            // usable false, so no area, bbox or centre comes from it.
            val usable = picked != null &&
                picked.countryCode.equals(cc, ignoreCase = true) &&
                picked.city.equals(c, ignoreCase = true) &&
                picked.matchesRegion(s)
            // usable is only true when picked is non-null. A typed state is kept as written; only
            // a blank one is filled, region first, then state.
            if (s.isEmpty() && usable) s = picked!!.region.ifBlank { picked.state }
            // The bbox is kept only together with an areaId, so a location never carries a bbox
            // without an area; lat/lon need only usable.
            return SearchLocation(
                city = c,
                state = s,
                country = Countries.nameOf(cc),
                countryCode = cc,
                areaId = picked?.takeIf { usable }?.areaId,
                bbox = picked?.takeIf { usable && it.areaId != null }?.bbox,
                lat = picked?.takeIf { usable }?.lat,
                lon = picked?.takeIf { usable }?.lon,
            )
        }
    }
}
