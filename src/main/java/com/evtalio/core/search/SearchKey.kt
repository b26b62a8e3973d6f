package com.evtalio.core.search

import java.text.Normalizer

/**
 * Clave estable de "esta búsqueda" (país+estado+ciudad+nicho normalizados).
 */
object SearchKey {
    /**
     * Normalized parts never contain "|", so the separator is unambiguous; e.g. "MX","Nuevo
     * León","San Pedro","Café & Bar" becomes "mx|nuevo leon|san pedro|cafe bar".
     */
    fun of(
        countryCode: String,
        state: String,
        city: String,
        niche: String,
    ): String = listOf(countryCode, state, city, niche).joinToString("|") { norm(it) }

    /** Minúsculas, sin acentos, y todo lo que no sea a-z0-9 colapsado a un espacio. */
    fun norm(s: String): String =
        s
            .trim()
            .lowercase()
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
}
