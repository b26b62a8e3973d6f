package com.evtalio.core.model

/**
 * Прогресс текущего поиска — для UI. [phaseFraction] — доля выполнения текущей фазы,
 * если она известна. [scanned] — индекс текущего объекта в обходе.
 */
data class SearchProgress(
    val stage: String,
    val found: Int = 0,
    val message: String = "",
    val phaseFraction: Float? = null,
    val scanned: Int? = null,
)
