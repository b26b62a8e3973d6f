package com.evtalio.core.geo

import java.util.Locale

/**
 * Country list built from the JDK's ISO data.
 */
object Countries {

    /** Everything the JDK knows, A→Z by English display name. */
    val all: List<Country> by lazy {
        // Drops codes the JDK cannot name, whose display name comes back blank or equal to the
        // code.
        Locale.getISOCountries()
            .map { code -> Country(code, Locale("", code).getDisplayCountry(Locale.ENGLISH)) }
            .filter { it.name.isNotBlank() && it.name != it.code }
            .sortedBy { it.name }
    }

    /** Codes listed first when the search query is empty. */
    val COMMON_CODES = listOf(
        "PK", "GB", "US", "CA", "AE", "SA", "IN", "AU", "BD", "DE",
        "FR", "TR", "QA", "KW", "MY", "SG", "ZA", "NG", "EG", "ID",
    )

    /**
     * Codes the JDK does not know are skipped, so this may be shorter than COMMON_CODES.
     */
    val common: List<Country> by lazy { COMMON_CODES.mapNotNull { byCode(it) } }

    fun byCode(code: String?): Country? {
        // Null becomes "", which matches no country.
        val c = code?.trim()?.uppercase().orEmpty()
        return all.firstOrNull { it.code == c }
    }

    /** Display name for an ISO code; empty when the code is unknown. */
    fun nameOf(code: String?): String = byCode(code)?.name.orEmpty()

    fun isValidCode(code: String?): Boolean =
        code?.trim()?.uppercase()?.let { it.length == 2 && byCode(it) != null } ?: false

    /** Name contains-match or exact code match (case-insensitive).
     *  An empty query returns the common countries first, then the rest. */
    fun search(query: String): List<Country> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) {
            // Common countries come first, and the filter keeps them from appearing twice.
            return common + all.filter { it !in common }
        }
        // False sorts before true, so name-prefix or exact-code matches lead, each group A→Z: "in"
        // puts India before Argentina.
        return all.filter { it.name.lowercase().contains(q) || it.code.lowercase() == q }
            .sortedWith(compareBy({ !it.name.lowercase().startsWith(q) && it.code.lowercase() != q }, { it.name }))
    }
}
