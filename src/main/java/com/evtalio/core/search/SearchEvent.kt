package com.evtalio.core.search

import com.evtalio.core.model.Lead
import com.evtalio.core.model.SearchProgress

/** Eventos emitidos durante una búsqueda. */
sealed interface SearchEvent {
    /**
     * Cambio de estado de una etapa:
     *  - [fraction]: avance opcional de la búsqueda.
     *  - [status]: paso interno opcional de la etapa.
     *  - [progress]: el propio step.
     */
    data class Progress(
        val progress: SearchProgress,
        /** Avance opcional de la búsqueda. */
        val fraction: Float? = null,
        /** Paso interno opcional de la etapa. */
        val status: StepStatus? = null,
    ) : SearchEvent

    /** Lote de leads de una fuente, con su etiqueta. */
    data class Batch(
        val source: String,
        val label: String,
        val leads: List<Lead>,
        /** Total de leads encontrados. */
        val totalFound: Int,
    ) : SearchEvent

    /** Leads existentes de la búsqueda que se han actualizado. */
    data class Enriched(
        val leads: List<Lead>,
    ) : SearchEvent

    /** Leads eliminados, identificados por su id de origen. */
    data class Removed(
        val sourceIds: List<String>,
    ) : SearchEvent

    /** Resultado final con los leads y las estadísticas de la ejecución. */
    data class Done(
        val leads: List<Lead>,
        val stats: RunStats,
    ) : SearchEvent
}
