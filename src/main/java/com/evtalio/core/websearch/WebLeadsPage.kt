/*
 * Handles one page of web hits for one query and provider. It counts the page and its hits, lets
 * the filter session pick candidates, and reads each candidate concurrently into a lead. It then
 * appends the leads to the shared list, reports a batch and progress, and returns whether paging
 * should go on. The counters and the lead list are held by reference across calls, so each call
 * advances pageInQuery, totalHits, unit, done and out for the next page to see.
 */
package com.evtalio.core.websearch

import com.evtalio.core.model.Lead
import com.evtalio.core.model.SearchProgress
import com.evtalio.core.model.SearchRequest
import com.evtalio.core.niche.NicheVerifier
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * One page of one query, one provider: filter → read → pick. Every finished
 * page becomes batches, progress, and a stop signal — nothing waits for the
 * whole search to end.
 */
internal class WebLeadsPage(
    private val pageInQuery: Ref.IntRef,
    private val totalHits: Ref.IntRef,
    private val session: WebCandidateFilter.Session,
    private val unit: Ref.IntRef,
    private val units: Int,
    private val out: MutableList<Lead>,
    private val onBatch: suspend (String, String, List<Lead>) -> Unit,
    private val queryIndex: Int,
    private val onProgress: (SearchProgress) -> Unit,
    private val pagesPerQuery: Int,
    private val branch: WebSearchBranch,
    private val queries: List<String>,
    private val pass: String,
    private val done: AtomicInteger,
    private val shouldStop: () -> Boolean,
    private val query: String,
    private val sem: Semaphore,
    private val request: SearchRequest,
    private val city: String,
    private val profile: NicheVerifier.Profile,
    private val rejected: AtomicInteger,
    private val window: Int,
    private val windows: Int,
) : suspend (ProviderId, Int, List<WebHit>) -> Boolean {
    /**
     * The class is itself the page callback, so the caller invokes an instance like a function
     * once per page.
     */
    override suspend operator fun invoke(
        provider: ProviderId,
        page: Int,
        hits: List<WebHit>,
    ): Boolean {
        pageInQuery.element++
        totalHits.element += hits.size
        // Each hit is paired with this query and provider before filtering; the session decides
        // what to keep and also sets full.
        val candidates = session.accept(hits.map { Triple(it, query, provider) })
        val batch =
            if (candidates.isEmpty()) {
                emptyList()
            } else {
                // coroutineScope waits for every async read, so the batch is complete before unit
                // and out are touched, and a failing or cancelled child cancels the whole page.
                coroutineScope {
                    candidates
                        .map { candidate ->
                            async(Dispatchers.IO) {
                                // The semaphore caps how many candidate reads run at once across
                                // all pages sharing sem.
                                sem.withPermit {
                                    // One page that fails to read is one dropped
                                    // candidate, not a lost search.
                                    val lead =
                                        try {
                                            branch.leadFromCandidate(candidate, request, city, profile, rejected)
                                        } catch (e: CancellationException) {
                                            // Cancellation is rethrown so stopping the search
                                            // still stops in-flight reads, unlike ordinary
                                            // exceptions, which become null and are filtered out
                                            // below.
                                            throw e
                                        } catch (e: Exception) {
                                            null
                                        }
                                    // done counts every checked candidate, kept or not: with three
                                    // candidates where one throws, checked still rises by 3 for
                                    // this page.
                                    val checked = done.incrementAndGet()
                                    onProgress(
                                        SearchProgress(
                                            stage = "web_fetch",
                                            found = checked,
                                            message = "Reading business sites ($checked checked)",
                                            scanned = checked,
                                        ),
                                    )
                                    lead
                                }
                            }
                        }.awaitAll()
                        .filterNotNull()
                }
            }

        // Advance the bar before handing on the leads.
        unit.element = minOf(unit.element + 1, units)
        if (batch.isNotEmpty()) {
            out += batch
            // The batch label joins the provider label with the 1-based query number and the page,
            // so page 2 of the first query reads "<label> results 1.2".
            onBatch("web", "${provider.label} results ${queryIndex + 1}.$page", batch)
        }

        val found = out.size
        // Once the session is full or this query has used all pagesPerQuery pages, the message
        // gives the match count; otherwise it names the next page, pageInQuery + 1, followed by
        // the pass text.
        val message =
            if (session.full || pageInQuery.element >= pagesPerQuery) {
                "Web results: ${out.size} matching"
            } else {
                branch.pageLabel(pageInQuery.element + 1, pagesPerQuery, queryIndex + 1, queries.size) + pass
            }
        // branch turns unit/units into this window's share of the web phase; unit 3 of 12 passes
        // 0.25.
        onProgress(
            SearchProgress(
                "web_search",
                found,
                message,
                phaseFraction = branch.webLeadsShare(window, windows, unit.element.toFloat() / units),
                scanned = done.get(),
            ),
        )
        // True asks for the next page; false ends paging when the session is full or a stop was
        // requested.
        return !session.full && !shouldStop()
    }
}
