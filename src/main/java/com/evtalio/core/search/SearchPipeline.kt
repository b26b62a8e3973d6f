/*
 * Runs one lead search as a channel-backed flow whose unlimited buffer lets sends go ahead without
 * waiting for the collector. The map job and the web job run at the same time in one coroutine
 * scope. Both write into a mutex-guarded, insertion-ordered map of fresh leads and share atomic
 * counters and a step tracker for progress. After both end, or after the target limit cancels
 * them, non-web leads with a real website may be crawled, and contactless leads may be dropped. A
 * Done event then merges the existing leads with the fresh ones and carries the run stats, while
 * run collects the stream.
 */
package com.evtalio.core.search

import com.evtalio.core.ai.AiProvider
import com.evtalio.core.crawler.WebsiteCrawler
import com.evtalio.core.dedup.Deduplicator
import com.evtalio.core.model.Lead
import com.evtalio.core.model.OsmElement
import com.evtalio.core.model.SearchProgress
import com.evtalio.core.model.SearchRequest
import com.evtalio.core.model.Sources
import com.evtalio.core.model.WebsiteStatus
import com.evtalio.core.normalize.ContactRanker
import com.evtalio.core.normalize.EmailNormalizer
import com.evtalio.core.normalize.PhoneNormalizer
import com.evtalio.core.normalize.SocialLinks
import com.evtalio.core.normalize.WebsiteClassifier
import com.evtalio.core.normalize.hasRealWebsite
import com.evtalio.core.osm.NicheTagResolver
import com.evtalio.core.osm.NicheTagStore
import com.evtalio.core.osm.NominatimClient
import com.evtalio.core.osm.OverpassClient
import com.evtalio.core.osm.OverpassRejectedException
import com.evtalio.core.websearch.ProviderId
import com.evtalio.core.websearch.WebResult
import com.evtalio.core.websearch.WebSearchBranch
import com.evtalio.core.websearch.WebSearchConfig
import com.evtalio.core.websearch.WebSearchFactory
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

/**
 * The lead search: OpenStreetMap (Nominatim + Overpass) and, when configured, the web branch run
 * concurrently; then the contact/social crawl of the found websites. [stream] emits the events as
 * they happen, [run] collects them into the final lead list.
 */
class SearchPipeline(
    internal val nominatim: NominatimClient,
    internal val overpass: OverpassClient,
    internal val crawler: WebsiteCrawler,
    internal val ai: AiProvider? = null,
    internal val tagStore: NicheTagStore? = null,
    internal val tagTimeoutMs: Long = NicheTagResolver.DEFAULT_AI_TIMEOUT_MS,
    internal val webBranch: WebSearchBranch? = null,
    private val crawlConcurrency: Int = 4,
) {
    /** The web branch's result of the current run, null until it finished. */
    @Volatile
    internal var lastWebResult: WebResult? = null

    /** Per-provider web calls of the last run. */
    val lastWebCalls: Map<ProviderId, Int>
        get() = webBranch?.lastCalls ?: emptyMap()

    /** Runs [stream] and returns the leads of its Done event; progress goes to [onProgress]. */
    suspend fun run(request: SearchRequest, onProgress: (SearchProgress) -> Unit = {}): List<Lead> {
        // The holder starts as an empty list, so run returns an empty list unless the collector
        // stores a result in it.
        val merged = Ref.ObjectRef<List<Lead>>()
        merged.element = emptyList()
        stream(request).collect(SearchEventCollector(onProgress, merged))
        return merged.element
    }

    /**
     * Streams one search. The Done event carries [existing] merged with the fresh leads, and the
     * run's stats.
     */
    fun stream(request: SearchRequest, existing: List<Lead> = emptyList()): Flow<SearchEvent> = channelFlow {
        // The ProducerScope is aliased so that helpers outside this lambda can send events through
        // it.
        val sink = this
        val wantOsm = Sources.OSM in request.sources
        // The web branch runs only when one is configured and the request asks for WEB or PLACES;
        // without a branch, those sources are ignored.
        val wantWeb = webBranch != null && (Sources.WEB in request.sources || Sources.PLACES in request.sources)
        val tracker = StepTracker(wantOsm, wantWeb)
        // Completed by the web job's finally block, or at once when no web job runs; the map job
        // receives it together with wantWeb.
        val webFinished = CompletableDeferred<Unit>()
        val mapUnavailable = Ref.ObjectRef<String?>()
        val mapFailureDetail = Ref.ObjectRef<String?>()
        // A plain monitor object that every progress call receives.
        val progressLock = Any()
        val mapCount = AtomicInteger()
        val webCount = AtomicInteger()
        val placesCount = AtomicInteger()
        val crawled = AtomicInteger()
        val osmScanned = AtomicInteger()
        val webScanned = AtomicInteger()
        val placesScanned = AtomicInteger()
        val gate = Mutex()
        // Keyed by sourceId and read or written here only under gate; its insertion order is the
        // order of the leads in Done and in the crawl targets.
        val fresh = LinkedHashMap<String, Lead>()
        // Its completion decides whether the jobs' cancellations are swallowed, and it is reported
        // as limitReached.
        val limitHit = CompletableDeferred<Unit>()
        val skippedDnc = Ref.IntRef()
        val skippedSeenFinal = Ref.IntRef()
        // Reset so that a skipped or failed web branch leaves null here instead of the previous
        // run's result.
        lastWebResult = null

        // coroutineScope returns only after every child has finished, so the crawl below never
        // overlaps the map and web jobs.
        coroutineScope {
            runStreamJobs(
                wantOsm, wantWeb, webFinished, request.targetLimit, this@SearchPipeline, request, tracker,
                mapUnavailable, mapFailureDetail, progressLock, mapCount, webCount, placesCount, crawled,
                osmScanned, webScanned, placesScanned, sink, gate, fresh, limitHit, skippedDnc, skippedSeenFinal,
            )
        }

        // Web leads were read from their own pages already; map and Places leads with a real
        // website are crawled for contacts and socials.
        if (request.crawlWebsites) {
            // The targets are a snapshot taken under the lock; web-origin leads are excluded
            // because they were read from their own pages.
            val targets = gate.withLock { fresh.values.filter { it.origin != Sources.WEB && it.hasRealWebsite() } }
            coroutineScope {
                // The semaphore caps concurrent crawls at crawlConcurrency, which is 4 by default.
                SearchPipelineStreamCrawl(
                    targets, Semaphore(crawlConcurrency), crawled, this@SearchPipeline, request, gate, fresh,
                    skippedDnc, skippedSeenFinal, sink, mapCount, placesCount, webCount, progressLock, tracker,
                    osmScanned, webScanned, placesScanned,
                ).run(this)
            }
        }
        // Leads kept only because a crawl could still find a contact go now if it found none.
        if (request.requireContact) {
            // filter builds a new list before onEach removes from fresh, so the map is not changed
            // while its values view is being iterated.
            val gone = gate.withLock { fresh.values.filter { !it.hasContact }.onEach { fresh.remove(it.sourceId) } }
            // A Removed event is sent only when at least one lead was dropped.
            if (gone.isNotEmpty()) send(SearchEvent.Removed(gone.map { it.sourceId }))
        }

        val leads = gate.withLock { fresh.values.toList() }
        val web = lastWebResult
        val fraction = tracker.complete()
        send(SearchEvent.Progress(SearchProgress("done", leads.size, "Finished: ${leads.size} leads"), fraction, tracker.status()))
        // freshLeads holds only this run's leads, while the merged list also has existing.
        // skippedSeen adds the web result's count to the local counter, and every web-derived stat
        // falls back to 0 when lastWebResult is null.
        send(
            SearchEvent.Done(
                Deduplicator.merge(existing, leads),
                RunStats(
                    freshLeads = leads,
                    skippedSeen = skippedSeenFinal.element + (web?.skippedSeen ?: 0),
                    rejectedUnrelated = web?.rejectedUnrelated ?: 0,
                    skippedDnc = skippedDnc.element,
                    limitReached = limitHit.isCompleted,
                    webWindowsUsed = web?.windowsUsed ?: 0,
                    mapUnavailable = mapUnavailable.element,
                ),
            ),
        )
    }.buffer(Channel.UNLIMITED)

    /**
     * Crawls [seed]'s website for contacts. Returns [seed] itself when the crawl failed or the
     * site was refused, so the caller sees no change.
     */
    internal suspend fun crawlOne(seed: Lead, region: String): Lead {
        // A lead without a website comes back unchanged.
        val site = seed.website ?: return seed
        val hints = try {
            crawler.crawlContacts(site, region)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other crawl error keeps the seed as it was.
            return seed
        }
        // The seed's own contacts win, and the crawl fills only gaps; for example, a seed with no
        // phone and crawled phones [A, B] gets phone A and the crawl's phoneSource.
        val phone = seed.phone ?: hints.phones.firstOrNull()
        val email = seed.email ?: hints.emails.firstOrNull()
        // The other-contact lists pool the seed's contacts with the crawled ones, leave out the
        // chosen primary and are capped by ContactRanker.
        return seed.copy(
            phone = phone,
            email = email,
            phoneSource = if (seed.phone == null) hints.phoneSource else seed.phoneSource,
            emailSource = if (seed.email == null) hints.emailSource else seed.emailSource,
            otherPhones = ContactRanker.others(seed.allPhones + hints.phones, phone, ContactRanker.MAX_OTHER_PHONES),
            otherEmails = ContactRanker.others(seed.allEmails + hints.emails, email, ContactRanker.MAX_OTHER_EMAILS),
        ).withSocials(hints.socials)
    }

    companion object {
        /**
         * tagTimeoutMs and crawlConcurrency keep their defaults here, and contactEmail goes to
         * both OSM clients.
         */
        fun createDefault(
            contactEmail: String,
            overpassUrl: String = OverpassClient.DEFAULT_ENDPOINT,
            ai: AiProvider? = null,
            webSearch: WebSearchConfig? = null,
            tagStore: NicheTagStore? = null,
        ): SearchPipeline {
            // A single crawler instance serves both this pipeline and the web branch.
            val crawler = WebsiteCrawler()
            return SearchPipeline(
                nominatim = NominatimClient(contactEmail = contactEmail),
                overpass = OverpassClient(endpoint = overpassUrl, contactEmail = contactEmail),
                crawler = crawler,
                ai = ai,
                tagStore = tagStore,
                webBranch = webSearch?.let { WebSearchFactory.createBranch(it, ai, crawler) },
            )
        }

        /** An OSM element as a map lead: name, address, contacts, website and socials from its tags. */
        fun toLead(el: OsmElement, req: SearchRequest): Lead {
            val t = el.tags
            // Returns the trimmed value of the first key whose value is non-empty, or null.
            fun tag(vararg keys: String): String? = keys.firstNotNullOfOrNull { t[it]?.trim()?.takeIf { v -> v.isNotEmpty() } }
            // Each tag may hold several numbers separated by ';'; numbers that fail normalization
            // are dropped, and duplicates are removed after normalizing.
            val phones = listOfNotNull(tag("phone"), tag("contact:phone"), tag("contact:mobile"))
                .flatMap { it.split(';') }.mapNotNull { PhoneNormalizer.normalize(it, req.regionCode) }.distinct()
            val emails = listOfNotNull(tag("email"), tag("contact:email"))
                .flatMap { it.split(';') }.mapNotNull { EmailNormalizer.normalize(it) }.distinct()
            // The website comes from the first non-empty of three keys, and the classifier gives
            // both the kept URL and its status.
            val (website, status) = WebsiteClassifier.classify(tag("website", "contact:website", "url"))
            // Joins, for example, housenumber 12 and street Main St into "12 Main St"; the result
            // is an empty string when both are missing.
            val street = listOfNotNull(tag("addr:housenumber"), tag("addr:street")).joinToString(" ")
            // addr:full wins; otherwise the blank parts are dropped, so 12, Main St and city Foo
            // give "12 Main St, Foo", and all-blank parts give null.
            val address = tag("addr:full")
                ?: listOf(street, tag("addr:suburb"), tag("addr:city")).filterNot { it.isNullOrBlank() }
                    .joinToString(", ").ifBlank { null }
            val phone = phones.firstOrNull()
            val email = emails.firstOrNull()
            // Social links come from the OSM tags, with the website used as a fallback only when
            // it is classified as social-only.
            val socials = SocialLinks.fromOsmTags(t, req.regionCode).let { s ->
                // A social-only website is the lead's social presence too.
                if (status == WebsiteStatus.SOCIAL_ONLY && website != null) s.orElse(SocialLinks.fromHrefs(listOf(website))) else s
            }
            // The name falls back to an empty string, and the area falls back to the first
            // requested area. The contact sources point at the OSM URL only when that contact
            // exists.
            return Lead(
                sourceId = el.sourceId(),
                name = tag("name", "name:en").orEmpty(),
                niche = req.niche,
                city = req.city,
                area = tag("addr:suburb") ?: req.areas.firstOrNull(),
                address = address,
                phone = phone,
                email = email,
                website = website,
                websiteStatus = status,
                phoneSource = el.osmUrl().takeIf { phone != null },
                emailSource = el.osmUrl().takeIf { email != null },
                origin = Sources.OSM,
                sourceUrl = el.osmUrl(),
                otherPhones = ContactRanker.others(phones, phone, ContactRanker.MAX_OTHER_PHONES),
                otherEmails = ContactRanker.others(emails, email, ContactRanker.MAX_OTHER_EMAILS),
            ).withSocials(socials)
        }

        /** A short reason for the map failure, shown as "Map data unavailable (reason)". */
        fun mapUnavailableReason(e: Exception): String? = when (e) {
            is OverpassRejectedException -> "map server refused the query"
            is IOException -> "map server unreachable or busy"
            else -> e.message
        }
    }
}

/**
 * Starts each wanted job as an async child and waits for both through joinQuietly. The limit
 * watcher gets both Deferreds, with null standing for a skipped job.
 */
private suspend fun CoroutineScope.runStreamJobs(
    wantOsm: Boolean,
    wantWeb: Boolean,
    webFinished: CompletableDeferred<Unit>,
    target: Int,
    pipeline: SearchPipeline,
    request: SearchRequest,
    tracker: StepTracker,
    mapUnavailable: Ref.ObjectRef<String?>,
    mapFailureDetail: Ref.ObjectRef<String?>,
    progressLock: Any,
    mapCount: AtomicInteger,
    webCount: AtomicInteger,
    placesCount: AtomicInteger,
    crawled: AtomicInteger,
    osmScanned: AtomicInteger,
    webScanned: AtomicInteger,
    placesScanned: AtomicInteger,
    sink: ProducerScope<SearchEvent>,
    gate: Mutex,
    fresh: LinkedHashMap<String, Lead>,
    limitHit: CompletableDeferred<Unit>,
    skippedDnc: Ref.IntRef,
    skippedSeenFinal: Ref.IntRef,
) {
    val osmJob =
        if (wantOsm) {
            async {
                osmJob(
                    pipeline,
                    request,
                    wantWeb,
                    webFinished,
                    tracker,
                    mapUnavailable,
                    mapFailureDetail,
                    progressLock,
                    mapCount,
                    webCount,
                    placesCount,
                    crawled,
                    osmScanned,
                    webScanned,
                    placesScanned,
                    sink,
                    gate,
                    fresh,
                    target,
                    limitHit,
                    skippedDnc,
                    skippedSeenFinal,
                )
            }
        } else {
            null
        }
    val webJob =
        if (wantWeb) {
            async {
                pipeline.runWebJob(
                    request,
                    fresh,
                    webFinished,
                    progressLock,
                    tracker,
                    mapCount,
                    webCount,
                    placesCount,
                    crawled,
                    osmScanned,
                    webScanned,
                    placesScanned,
                    sink,
                    limitHit,
                    gate,
                    target,
                    skippedDnc,
                    skippedSeenFinal,
                )
            }
        } else {
            // No web job exists, so the signal is completed here and is complete in every run.
            webFinished.complete(Unit)
            null
        }
    val limitWatcher =
        if (target > 0) {
            // The watcher is started only for a positive target limit.
            launch { watcher(limitHit, osmJob, webJob) }
        } else {
            null
        }

    // A cancellation is swallowed only once limitHit is complete; other failures still
    // propagate.
    osmJob?.joinQuietly(limitHit)
    // The map job is awaited first and the web job second; a failure in the map job propagates
    // before the web job is awaited.
    webJob?.joinQuietly(limitHit)

    // The watcher is a launched child of this scope, so without this cancel the enclosing
    // coroutineScope would keep waiting for it.
    limitWatcher?.cancel()
}

/**
 * Uses await rather than join, so a job's own exception is rethrown here.
 */
private suspend fun Deferred<*>.joinQuietly(limitReached: CompletableDeferred<Unit>) {
    try {
        await()
    } catch (e: CancellationException) {
        // A cancellation caused by reaching the target limit is expected and swallowed.
        if (!limitReached.isCompleted) {
            // A cancellation that arrives before the limit is reached propagates normally.
            throw e
        }
    }
}
