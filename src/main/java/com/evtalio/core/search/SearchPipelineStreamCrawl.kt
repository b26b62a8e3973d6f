/*
 * Fans out contact crawling over the target leads on the IO dispatcher, and the shared semaphore
 * caps how many crawls run at once. Every counter, the fresh map, the skip counters and the
 * progress lock are shared with the rest of the stream and are only passed along here. run returns
 * once all jobs are launched, and the caller's scope owns their completion.
 */
package com.evtalio.core.search

import com.evtalio.core.model.Lead
import com.evtalio.core.model.SearchProgress
import com.evtalio.core.model.SearchRequest
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Concurrent contact/social crawl stage of [SearchPipeline.stream]. Launches one crawl job per target lead, each
 * holding a [sem] permit during [SearchPipeline.crawlOne]. Leads the crawl changed are passed on to emitEnriched,
 * and crawl progress is reported after every job.
 */
internal class SearchPipelineStreamCrawl(
    private val targets: List<Lead>,
    private val sem: Semaphore,
    private val crawled: AtomicInteger,
    private val pipeline: SearchPipeline,
    private val request: SearchRequest,
    private val gate: Mutex,
    private val fresh: LinkedHashMap<String, Lead>,
    private val skippedDnc: Ref.IntRef,
    private val skippedSeenFinal: Ref.IntRef,
    private val sink: ProducerScope<SearchEvent>,
    private val mapCount: AtomicInteger,
    private val placesCount: AtomicInteger,
    private val webCount: AtomicInteger,
    private val progressLock: Any,
    private val tracker: StepTracker,
    private val osmScanned: AtomicInteger,
    private val webScanned: AtomicInteger,
    private val placesScanned: AtomicInteger,
) {
    suspend fun run(scope: CoroutineScope) {
        for (seed in targets) {
            scope.launch(Dispatchers.IO) {
                // withPermit releases the permit even if crawlOne throws, and only the crawl
                // itself is throttled.
                val lead = sem.withPermit { pipeline.crawlOne(seed, request.regionCode) }
                // The label counts finished jobs in completion order, so with 4 targets the third
                // job to finish reports 3/4, whichever lead it crawled.
                val done = crawled.incrementAndGet()
                // The != check uses equals, so a crawl result equal to its seed emits nothing.
                if (lead != seed) emitEnriched(
                    gate, fresh, request, skippedDnc, skippedSeenFinal, sink,
                    mapCount, placesCount, webCount, progressLock, tracker, crawled,
                    osmScanned, webScanned, placesScanned, lead,
                )
                val crawlLabel = "Crawling contacts & socials $done/${targets.size}"
                // With 3 of 4 jobs done the fraction is 0.75. Empty targets launch no job, so this
                // division never runs on zero.
                progress(
                    progressLock, tracker, mapCount, webCount, placesCount, crawled,
                    osmScanned, webScanned, placesScanned, sink,
                    SearchProgress("crawl", done, crawlLabel),
                    3, crawlLabel, StepTracker.Part.CRAWL, done.toFloat() / targets.size,
                )
            }
        }
    }
}
