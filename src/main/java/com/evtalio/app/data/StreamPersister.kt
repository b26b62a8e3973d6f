package com.evtalio.app.data

import com.evtalio.core.model.Lead
import com.evtalio.core.search.LeadPool
import com.evtalio.core.search.SearchEvent

/**
 * Folds a live provider stream into a LeadPool and, as events arrive, persists
 * every batch, every enrichment patch and every delete immediately.
 */
class StreamPersister(
    existing: List<Lead>,
    private val sink: LeadSink,
) {
    private val pool = LeadPool(existing)
    /**
     * Keyed by source id, so a later batch or enrichment for the same id replaces the earlier lead
     * but keeps its first-seen position.
     */
    private val found = LinkedHashMap<String, Lead>()
    var done: SearchEvent.Done? = null
        private set

    val foundCount: Int get() = found.size

    /** Leads streamed so far, one per source id. */
    val foundLeads: List<Lead> get() = found.values.toList()

    suspend fun apply(event: SearchEvent) {
        when (event) {
            is SearchEvent.Batch -> {
                save(pool.add(event.leads))
                event.leads.forEach { found[it.sourceId] = it }
            }
            is SearchEvent.Enriched -> {
                save(pool.enrich(event.leads))
                event.leads.forEach { found[it.sourceId] = it }
            }
            is SearchEvent.Removed -> {
                // Only leads the pool actually held are deleted from the sink. Listed ids are
                // still dropped from found either way.
                pool.remove(event.sourceIds).forEach { sink.deleteBySource(it.sourceId) }
                event.sourceIds.forEach { found.remove(it) }
            }
            is SearchEvent.Progress -> Unit
            // Persist whatever leads in the final snapshot the pool hasn't seen yet.
            is SearchEvent.Done -> {
                done = event
                // Any final lead not equal to a pooled lead is upserted, including changed
                // versions of known ones.
                val known = pool.leads.toHashSet()
                save(event.leads.filter { it !in known })
            }
        }
    }

    private suspend fun save(leads: List<Lead>) {
        // An empty list never reaches the sink.
        if (leads.isNotEmpty()) sink.upsert(leads)
    }
}
