package com.evtalio.app.data

import com.evtalio.core.search.LeadLimit
import com.evtalio.core.search.SearchPipeline
import kotlin.jvm.internal.Ref

/**
 * Post-stream finisher for standalone search paths.
 *
 * Adds per-provider web-search call counts to the usage store when any were
 * made, then records the run's fresh leads and lead-limit advance in the
 * repository.
 */
internal class StandaloneSearchFinish(
    private val pipeline: SearchPipeline,
    private val repository: LeadRepository,
    private val searchKey: String,
    private val persister: StreamPersister,
    private val completed: Ref.BooleanRef,
    private val excludeSeen: Boolean,
    private val usesWeb: Boolean,
    private val limit: Int,
    private val priorRuns: Int,
) {
    suspend operator fun invoke() {
        // Usage is only written when web calls were made
        val webUsage = pipeline.lastWebCalls.takeIf { it.isNotEmpty() }
        if (webUsage != null) {
            repository.store.addUsage(webUsage)
        }
        val done = persister.done
        // Without a done event, fresh leads fall back to persister.foundLeads and web windows used
        // count as 0.
        repository.recordSearch(
            searchKey,
            done?.stats?.freshLeads ?: persister.foundLeads,
            LeadLimit.advance(completed.element, excludeSeen, usesWeb, limit, done?.stats?.webWindowsUsed ?: 0),
            priorRuns,
        )
    }
}
