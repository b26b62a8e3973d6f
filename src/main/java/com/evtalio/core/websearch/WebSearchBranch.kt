package com.evtalio.core.websearch

import com.evtalio.core.http.ResilientDns
import com.evtalio.core.model.Lead
import com.evtalio.core.model.LeadStatus
import com.evtalio.core.model.SearchProgress
import com.evtalio.core.model.SearchRequest
import com.evtalio.core.model.Sources
import com.evtalio.core.model.WebsiteStatus
import com.evtalio.core.niche.NicheEvidence
import com.evtalio.core.niche.NicheVerdict
import com.evtalio.core.niche.NicheVerifier
import com.evtalio.core.normalize.ContactRanker
import com.evtalio.core.normalize.SocialLinks
import com.evtalio.core.normalize.Socials
import com.evtalio.core.normalize.WebsiteClassifier
import com.evtalio.core.search.IncrementalPlan
import com.evtalio.core.search.LeadLimit
import java.net.URI
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The web-search lead branch: plans the niche/location query set, searches a
 * priority-ordered list of [SearchProvider]s with auth/quota-aware failover,
 * pages each query, screens and deduplicates candidates, verifies each
 * passing site with [NicheVerifier], and fills contacts from the site's own
 * pages. After that it queries Google Places when a Places client is
 * present. Results stream out incrementally through onBatch.
 */
class WebSearchBranch(
    /** Priority order = rescue order; empty means web search is skipped with a
     * warning so a Places-only run still produces leads. */
    private val searchProviders: List<SearchProvider>,
    /** Resolved per run with the request's country code; null skips the
     * Places branch entirely. */
    private val places: PlacesClient?,
    /** The shared HTML fetcher used for site verification and contact fill. */
    private val fetcher: PageFetcher,
    private val planner: QueryPlanner = QueryPlanner(),
    /** Cap on candidate sites per web branch, passed to [LeadLimit.siteBudget]. */
    private val maxSites: Int = 40,
    /** Pages fetched per site, the first one included. */
    private val maxPagesPerSite: Int = 3,
    private val concurrency: Int = 4,
) {
    /** Query windows that every source of the most recent [search] completed:
     * the minimum across the sources that ran. Updated at the end of each
     * [search]. */
    @Volatile
    var lastWindows: Int = 0
        private set

    /** Per-provider real HTTP call counts for the run (retries each counted).
     * Atomic values during the run; updated whenever [search] exits, including
     * on failure or cancellation. */
    @Volatile
    var lastCalls: Map<ProviderId, Int> = emptyMap()
        private set

    suspend fun search(
        request: SearchRequest,
        onProgress: (SearchProgress) -> Unit = {},
        shouldStop: () -> Boolean = { false },
        onBatch: suspend (source: String, label: String, leads: List<Lead>) -> Unit = { _, _, _ -> },
    ): WebResult {
        val calls = ConcurrentHashMap<ProviderId, AtomicInteger>()
        val runWarnings = Collections.synchronizedList(mutableListOf<String>())
        val out = mutableListOf<Lead>()
        val rejected = AtomicInteger(0)
        val skippedSeen = AtomicInteger(0)
        val profile = NicheVerifier.profile(request.niche)
        val runWeb = Sources.WEB in request.sources && searchProviders.isNotEmpty()
        val runPlaces = Sources.PLACES in request.sources && places != null
        // Counts only the branches that will run, so the progress bar is split between them; for
        // example, with both branches the web half is 0 to 0.5 and Places is 0.5 to 1.
        val phases = (if (runWeb) 1 else 0) + (if (runPlaces) 1 else 0)
        var phase = 0
        // Reset at entry so an exception before the branches leaves zero
        // rather than a prior run's count.
        lastCalls = emptyMap()
        lastWindows = 0
        val windowsDone = mutableListOf<Int>()
        try {
        if (Sources.WEB in request.sources) {
            if (searchProviders.isNotEmpty()) {
                val windows = AtomicInteger(0)
                // The progress lambda reads phase when it runs, so the Places branch maps into the
                // second slot only when the web branch ran and incremented it.
                out += webLeads(request, calls, runWarnings, { p ->
                    onProgress(searchScoped(phase, phases, p))
                }, profile, rejected, skippedSeen, shouldStop, windows, onBatch)
                windowsDone += windows.get()
                phase++
            } else {
                runWarnings += "Web search skipped: no active search provider with a saved key (Settings > Search & Data Providers)."
            }
        }
        if (Sources.PLACES in request.sources) {
            if (places != null) {
                val windows = AtomicInteger(0)
                out += placesWindows(request, calls, runWarnings, { p ->
                    onProgress(searchScoped(phase, phases, p))
                }, profile, rejected, skippedSeen, shouldStop, windows, onBatch)
                windowsDone += windows.get()
            } else {
                runWarnings += "Google Places skipped: no Places key saved."
            }
        }
        // The sources run one after the other and may complete different
        // numbers of windows; the run can only claim the windows every source
        // completed, so the minimum is reported.
        val confirmedWindows = windowsDone.minOrNull() ?: 0
        lastWindows = confirmedWindows
        return WebResult(out, runWarnings.toList(), calls.mapValues { it.value.get() }, rejected.get(), skippedSeen.get(), confirmedWindows)
        } finally {
            // Runs on success, failure and cancellation, so the calls already made are always
            // published.
            lastCalls = calls.mapValues { it.value.get() }
        }
    }

    /** Maps a branch-local progress into the whole run: the branches present
     * for this run's sources split the determinate range evenly. */
    private fun searchScoped(phase: Int, phases: Int, p: SearchProgress): SearchProgress {
        // An indeterminate progress (null fraction) passes through unchanged; for example, phase 1
        // of 2 at 0.4 gives (1 + 0.4) / 2 = 0.7.
        val fraction = p.phaseFraction ?: return p
        return p.copy(phaseFraction = ((phase + fraction) / phases.coerceAtLeast(1)).coerceIn(0f, 1f))
    }

    private suspend fun webLeads(
        request: SearchRequest,
        calls: ConcurrentHashMap<ProviderId, AtomicInteger>,
        runWarnings: MutableList<String>,
        onProgress: (SearchProgress) -> Unit,
        profile: NicheVerifier.Profile,
        rejected: AtomicInteger,
        skippedSeen: AtomicInteger,
        shouldStop: () -> Boolean,
        windowsUsed: AtomicInteger,
        onBatch: suspend (source: String, label: String, leads: List<Lead>) -> Unit,
    ): List<Lead> {
        onProgress(SearchProgress(stage = "queries", message = "Planning web search", phaseFraction = 0f))
        val queries = planner.plan(request.niche, request.locationLabel, request.webQueryCount)
        // A blank country code is passed as null.
        val providers = searchProviders.map { it.forCountry(request.countryCode.takeIf { c -> c.isNotBlank() }) }
        val dead = mutableSetOf<ProviderId>() // providers that auth/quota-failed this run: skipped from then on
        // A site seen on a past run is dead weight: dropping it here saves the
        // verification fetches a guaranteed dedup miss would waste.
        val session = WebCandidateFilter.Session(
            max = LeadLimit.siteBudget(request.targetLimit, maxSites),
            skipDomain = { d -> request.seen?.containsSource("web:$d") == true },
            onSkipped = { skippedSeen.incrementAndGet() },
        )
        val sem = Semaphore(concurrency)
        val done = AtomicInteger(0)
        val city = request.city.trim()
        // Pages per query are capped by the first provider's page limit.
        val maxPages = providers.firstOrNull()?.maxPages ?: 1
        // Clamped to 1..maxPages; for example, webPages 5 with maxPages 3 gives 3. The final
        // coerceAtLeast keeps it at 1 even if maxPages is below 1. searchOne takes
        // request.webPages and clamps it per provider itself.
        val pages = request.webPages.coerceAtLeast(1).coerceAtMost(maxPages).coerceAtLeast(1)
        // Progress units are queries × pages, at least 1 so the divisions below never divide by
        // zero; for example, 4 queries × 2 pages give 8 units.
        val units = (queries.size * pages).coerceAtLeast(1)
        var totalHits = 0
        var unit = 0
        var pageInQuery = 0 // 0-based count of pages of the current query processed
        val out = mutableListOf<Lead>()
        // Every window rescans all queries; the session budget and stop check can end the run
        // early.
        val windows = LeadLimit.windows(request.targetLimit)
        for (window in 0 until windows) {
            if (session.full || shouldStop()) break
            unit = 0
            // Each window shifts the run value, so the plan gives it a different page start or
            // modifier instead of repeating the same request.
            val run = request.webRun + window
            val label = if (windows > 1) " · round ${window + 1}" else ""
            for ((qi, query) in queries.withIndex()) {
                if (session.full || shouldStop()) break
                onProgress(SearchProgress("web_search", out.size, "${pageLabel(1, pages, qi + 1, queries.size)}$label", webLeadsShare(window, windows, unit / units.toFloat())))
                pageInQuery = 0
                // Each SERP page's hits run through the per-candidate pipeline
                // (dedup → verify → contacts) immediately, so partial leads reach
                // the caller before paging ends; returning false stops paging.
                searchOne(query, providers, dead, calls, runWarnings, request.webPages, run) { provider, _, hits ->
                    totalHits += hits.size
                    val forQuery = session.accept(hits.map { Triple(it, query, provider) })
                    // Resets per SERP page, so the counter covers only this page's candidates.
                    done.set(0)
                    // coroutineScope waits for every check; the semaphore keeps at most
                    // concurrency site checks running at once. Awaiting in list order keeps the
                    // batch in candidate order, and mapNotNull drops rejected sites.
                    val batch = coroutineScope {
                        forQuery.map { c ->
                            async {
                                sem.withPermit {
                                    // Fraction within the window is (unit + done/size) / units;
                                    // for example, unit 2 with 3 of 6 checked and 8 units gives
                                    // 2.5 / 8 ≈ 0.31.
                                    onProgress(SearchProgress("web_search", out.size, "Checking site ${done.incrementAndGet()}/${forQuery.size}", webLeadsShare(window, windows, (unit + done.get() / forQuery.size.coerceAtLeast(1).toFloat()) / units)))
                                    leadFromCandidate(c, request, city, profile, rejected)
                                }
                            }
                        }.mapNotNull { it.await() }
                    }
                    pageInQuery += 1
                    unit += 1
                    out += batch
                    onBatch("web:$query", "${pageLabel(pageInQuery, pages, qi + 1, queries.size)}$label", batch)
                    // True keeps paging this query; false ends it.
                    !session.full && !shouldStop()
                }
            }
            // A window counts as used unless the run was stopped during it.
            if (!shouldStop()) windowsUsed.incrementAndGet()
        }
        // totalHits counts raw hits from every window before screening, so this warns only when no
        // page returned anything.
        if (totalHits == 0) runWarnings += "Web search returned no results."
        return out
    }

    /**
     * Only called inside the window loop, so windows is at least 1 here; for example, window 1 of
     * 2 at local 0.5 gives 0.75.
     */
    internal fun webLeadsShare(window: Int, windows: Int, local: Float): Float = (window + local) / windows

    internal fun pageLabel(page: Int, pages: Int, query: Int, queries: Int): String {
        val q = if (queries > 1) " (query $query/$queries)" else ""
        return "Scanning web page $page/$pages$q"
    }

    /**
     * Runs one query across the priority chain, paging the first provider that
     * answers up to [pages] SERP pages. The query carries the modifier derived
     * from [run], so each run signs a distinct request.
     * Continue-on-error within the chain — a provider whose first page fails
     * hands the query to the next; auth/quota deaths are sticky for the run.
     * [onPage] is called per page as it arrives; a false result or a failed
     * later page ends this query.
     */
    private suspend fun searchOne(query: String, searchProviders: List<SearchProvider>, dead: MutableSet<ProviderId>, calls: ConcurrentHashMap<ProviderId, AtomicInteger>, runWarnings: MutableList<String>, pages: Int, run: Int, onPage: suspend (ProviderId, Int, List<WebHit>) -> Boolean) {
        for (provider in searchProviders) {
            if (provider.id in dead) continue
            val plan = IncrementalPlan.forPagingProvider(run)
            // Paging providers start at the plan's page; single-page providers
            // keep page 1 and take the run's modifier variant.
            val paged = provider.maxPageIndex > 1
            val firstPage = if (paged) plan.pageStart.coerceAtMost(provider.maxPageIndex) else 1
            val queryText = IncrementalPlan.withModifier(query, if (paged) plan.modifier else IncrementalPlan.modifierForSinglePage(run))
            var page = firstPage
            // Null means this provider gave no first page after its retries, so the query moves to
            // the next provider in the chain.
            val first = attemptPage(provider, queryText, firstPage, dead, calls, runWarnings) ?: continue // provider died: next in chain
            // For example, firstPage 3 with pages 2 gives lastPage 4, before the cap at the
            // provider's highest page index.
            var lastPage = firstPage + pages.coerceIn(1, provider.maxPages) - 1
            lastPage = lastPage.coerceAtMost(provider.maxPageIndex)
            var batch: List<WebHit> = first
            if (!onPage(provider.id, page, batch)) return // onPage asked to stop paging
            // An empty page ends paging, as does the provider being marked dead during paging.
            while (page < lastPage && batch.isNotEmpty() && provider.id !in dead) {
                page += 1
                // A failed later page ends the query here; the return below means it never falls
                // through to the next provider, which only happens when the first page fails.
                batch = attemptPage(provider, queryText, page, dead, calls, runWarnings) ?: break // page died: next query
                if (!onPage(provider.id, page, batch)) return
            }
            // The first provider that answers owns the query; later providers are not asked.
            return
        }
    }

    /**
     * One SERP page: a transient rate-limit gets one backoff retry, any other
     * failure gets one immediate retry, and auth / quota marks the provider
     * dead so the run degrades to the next rather than failing. Null means no
     * page came back.
     */
    private suspend fun attemptPage(provider: SearchProvider, query: String, page: Int, dead: MutableSet<ProviderId>, calls: ConcurrentHashMap<ProviderId, AtomicInteger>, runWarnings: MutableList<String>): List<WebHit>? {
        var attempt = 0
        while (attempt < 2) {
            try {
                // Counted before the request, so failed and retried calls each show up in
                // lastCalls.
                calls.computeIfAbsent(provider.id) { AtomicInteger() }.incrementAndGet()
                return provider.searchPage(query, RESULTS_PER_QUERY, page)
            } catch (e: ProviderException) {
                when (e.kind) {
                    ErrorKind.AUTH, ErrorKind.QUOTA -> {
                        dead += provider.id
                        runWarnings += warning(provider.id.label, e)
                        return null
                    }
                    ErrorKind.RATE -> { // backed off, retried; then move on (next provider / next query)
                        // Only the first rate limit waits and retries; a second one warns and
                        // gives up on this page.
                        if (attempt + 1 < 2) { delay(RATE_BACKOFF_MS); attempt += 1; continue }
                        runWarnings += warning(provider.id.label, e)
                        return null
                    }
                    else -> {
                        // Other failures retry at once without a delay; the warning is added only
                        // when the second attempt also fails.
                        if (attempt + 1 >= 2) runWarnings += warning(provider.id.label, e)
                        attempt += 1
                    }
                }
            }
        }
        return null
    }

    /**
     * Names the provider and the reason. Auth/quota/rate text is built solely
     * from the error kind; for other failures the underlying error text is
     * appended, length-capped, plus a resolver hint when one applies.
     */
    private fun warning(label: String, e: ProviderException): String {
        val t = friendly(e.kind)
        if (e.kind == ErrorKind.AUTH || e.kind == ErrorKind.QUOTA || e.kind == ErrorKind.RATE) return "$label: $t"
        // substringAfter returns the whole text when the prefix is absent, so each strip is a
        // no-op unless the prefix occurs.
        val raw = (e.message ?: "").substringAfter("network error: ").substringAfter("${e.provider.label} ").trim()
        // The 260 cap applies to the bracketed text, brackets included, so a cut detail loses its
        // closing bracket.
        val detail = if (raw.isBlank()) "" else " [$raw]".take(260)
        // Adds a DNS hint when the error text matches a known pattern.
        val hint = ResilientDns.hint(raw)?.let { " - $it" } ?: ""
        return "$label: $t$detail$hint"
    }

    /**
     * The when covers every ErrorKind with no else, so adding a kind needs a branch here.
     */
    private fun friendly(kind: ErrorKind): String = when (kind) {
        ErrorKind.AUTH -> "key invalid or disabled (check Settings > Search keys)"
        ErrorKind.QUOTA -> "credits/quota exhausted"
        ErrorKind.RATE -> "rate limited, try again shortly"
        ErrorKind.NETWORK -> "network error"
        ErrorKind.SERVER -> "provider error, try again later"
        ErrorKind.BAD_RESPONSE -> "unexpected response"
    }

    internal suspend fun leadFromCandidate(c: WebCandidate, request: SearchRequest, city: String, profile: NicheVerifier.Profile, rejected: AtomicInteger): Lead? {
        val infos = mutableListOf<Pair<String, PageInfo>>()
        val tried = mutableSetOf<String>()
        // Each URL is tried at most once; infos records the URL the fetcher reports, not the one
        // requested.
        suspend fun load(u: String): Boolean {
            if (!tried.add(u)) return false
            val p = fetcher.fetch(u) ?: return false
            infos += p.url to ContactExtractor.parse(p.html, p.url, request.regionCode)
            return true
        }
        val root = rootOf(c.url)
        // The site root is tried only when the candidate URL itself gives no page.
        if (!load(c.url) && root != null) load(root)
        if (infos.isEmpty()) return null // no page of this site is fetchable: nothing to verify
        // Expand through the contact links the fetched pages carry, plus the
        // site root, up to the per-site page cap.
        if (infos.size < maxPagesPerSite) {
            // Targets are collected once from the pages fetched so far; contact links on pages
            // loaded inside this loop are not followed.
            val targets = infos.flatMap { it.second.contactLinks } + listOfNotNull(root)
            for (u in targets) {
                if (infos.size >= maxPagesPerSite) break
                load(u)
            }
        }
        // Regional relevance: the city must appear in the result or in the
        // fetched pages' text. A miss is a location mismatch, not a niche one,
        // so it's dropped without counting as a niche-verifier rejection.
        val cityL = city.lowercase()
        val cueText = "${c.title} ${c.snippet} ${c.url}".lowercase()
        // An empty city makes the contains checks always true, so every candidate passes the
        // location check.
        val mentionsCity = cueText.contains(cityL) || infos.any { it.second.textSample.contains(cityL) }
        if (!mentionsCity) return null
        // The title is split on bar and dash separators; for example, "Acme Plumbing | Home" gives
        // "Acme Plumbing". If the first part is blank, the domain is used.
        val name = infos.firstNotNullOfOrNull { it.second.businessName }
            ?: c.title.split('|', '-', '–', '—').firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
            ?: c.domain
        // Verification evidence from EVERY fetched page of the site, not just
        // the home page: a site whose names and categories live on an inner
        // page must not be rejected for being unprovable on the landing page.
        val titles = listOf(c.title) + infos.map { it.second.title }
        val types = infos.flatMap { it.second.types }
        val text = infos.joinToString(" ") { it.second.textSample }
        val evidence = NicheEvidence(name, strong = titles + types, snippet = c.snippet, url = c.url, pageText = text)
        if (NicheVerifier.verifyWeb(profile, evidence) != NicheVerdict.MATCH) {
            rejected.incrementAndGet()
            return null
        }
        // The first fetched page is either the candidate URL or its root.
        val homeUrl = infos.first().first
        val site = rootOf(homeUrl) ?: homeUrl
        val emails = ContactRanker.rankEmails(infos.flatMap { it.second.emails }, site)
        // distinct keeps first-seen order, so the best phone is the first one found across pages
        // in fetch order.
        val phones = infos.flatMap { it.second.phones }.distinct()
        val bestPhone = phones.firstOrNull()
        val bestEmail = emails.firstOrNull()
        // bestPhone was taken from these same lists, so this first { } always finds the page that
        // carried it.
        val phoneAt = bestPhone?.let { p -> infos.first { p in it.second.phones }.first }
        val emailAt = bestEmail?.let { e -> infos.first { e in it.second.emails }.first }
        val socials = infos.fold(Socials()) { acc, (_, i) -> acc.orElse(i.socials) }
        val now = System.currentTimeMillis()
        return Lead(
            name = name.take(200),
            niche = request.niche,
            city = request.city,
            area = request.areas.firstOrNull(),
            address = infos.firstNotNullOfOrNull { it.second.address },
            phone = bestPhone,
            email = bestEmail,
            website = site,
            websiteStatus = WebsiteStatus.LISTED,
            phoneSource = phoneAt,
            emailSource = emailAt,
            status = LeadStatus.NEW,
            createdAt = now,
            verifiedAt = now,
            origin = Sources.WEB,
            sourceUrl = c.url,
            foundVia = c.query,
            sourceId = "web:${c.domain}",
            provider = c.provider.wire,
            otherPhones = ContactRanker.others(phones, bestPhone, ContactRanker.MAX_OTHER_PHONES),
            otherEmails = ContactRanker.others(emails, bestEmail, ContactRanker.MAX_OTHER_EMAILS),
        ).withSocials(socials)
    }

    private suspend fun placesWindows(
        request: SearchRequest,
        calls: ConcurrentHashMap<ProviderId, AtomicInteger>,
        runWarnings: MutableList<String>,
        onProgress: (SearchProgress) -> Unit,
        profile: NicheVerifier.Profile,
        rejected: AtomicInteger,
        skippedSeen: AtomicInteger,
        shouldStop: () -> Boolean,
        windowsUsed: AtomicInteger,
        onBatch: suspend (source: String, label: String, leads: List<Lead>) -> Unit,
    ): List<Lead> {
        // Places has no rank-offset paging: a later window repeats page 1 with
        // a new query.
        val windows = LeadLimit.windows(request.targetLimit)
        // Place ids already taken in an earlier window of this run are skipped.
        val known = mutableSetOf<String>()
        val out = mutableListOf<Lead>()
        for (window in 0 until windows) {
            if (shouldStop()) break
            // Uses the same run offsets as the web windows, so Places window n takes run webRun +
            // n.
            out += placesLeads(request, request.webRun + window, window, windows, known, calls, runWarnings, onProgress, profile, rejected, skippedSeen, onBatch)
            // Count only completed pulls: a mid-window stop must not count a
            // window whose results were half-fetched.
            if (!shouldStop()) windowsUsed.incrementAndGet()
        }
        return out
    }

    private suspend fun placesLeads(
        request: SearchRequest,
        run: Int,
        window: Int,
        windows: Int,
        known: MutableSet<String>,
        calls: ConcurrentHashMap<ProviderId, AtomicInteger>,
        runWarnings: MutableList<String>,
        onProgress: (SearchProgress) -> Unit,
        profile: NicheVerifier.Profile,
        rejected: AtomicInteger,
        skippedSeen: AtomicInteger,
        onBatch: suspend (source: String, label: String, leads: List<Lead>) -> Unit,
    ): List<Lead> {
        val out = mutableListOf<Lead>()
        val query = IncrementalPlan.withModifier("${request.niche} in ${request.locationLabel}", IncrementalPlan.modifierForSinglePage(run))
        // Places paging is capped at 3 pages per window.
        val pages = request.webPages.coerceIn(1, 3)
        onProgress(SearchProgress("places", 0, "Scanning Google Places page 1/$pages", 0f))
        val seen = request.seen
        var checked = 0
        try {
            // Counts the page 1 call before the client is even built, so a failure in forCountry
            // still shows one call.
            calls.computeIfAbsent(ProviderId.PLACES) { AtomicInteger() }.incrementAndGet()
            // search calls this branch only when places is non-null.
            val client = places!!.forCountry(request.countryCode.takeIf { it.isNotBlank() })
            var token: String? = null
            for (page in 1..pages) {
                if (page > 1) calls.computeIfAbsent(ProviderId.PLACES) { AtomicInteger() }.incrementAndGet()
                val pageResult = try {
                    client.findPage(query, 20, token)
                } catch (e: ProviderException) {
                    // A page error stops paging, but leads from earlier pages stay in out.
                    runWarnings += warning(if (page == 1) "Google Places" else "Google Places page $page", e)
                    break
                }
                checked += pageResult.hits.size
                // New place, unseen on a past run, niche verified before it costs a write.
                val fresh = pageResult.hits.filter { known.add(it.placeId) }.filterNot { p ->
                    val s = seen?.containsSource("places:${p.placeId}") == true
                    // known.add runs before the seen check, so a place from a past run is still
                    // recorded and counted in skippedSeen at most once per run.
                    if (s) skippedSeen.incrementAndGet()
                    s
                }
                val verified = fresh.filter { p ->
                    val ok = NicheVerifier.verifyPlace(profile, p.name, p.types, p.primaryType) == NicheVerdict.MATCH
                    if (!ok) rejected.incrementAndGet()
                    ok
                }
                val batch = verified.map { placeLead(it, request, query) }
                if (batch.isNotEmpty()) {
                    out += batch
                    // Each page is flushed as it lands — the UI sees results before pagination ends.
                    onBatch("places", "Google Places page $page", batch)
                }
                // For example, window 0 of 2 after page 1 of 3 gives (0 + 1/3) / 2 ≈ 0.17.
                onProgress(SearchProgress("places", out.size, if (page < pages) "Scanning Google Places page ${page + 1}/$pages" else "Google Places: ${out.size} matching", (window + page / pages.toFloat()) / windows, checked))
                // Stop when there is no next-page token or the page came back empty.
                token = pageResult.nextPageToken
                if (token == null || pageResult.hits.isEmpty()) break
            }
        } catch (e: ProviderException) {
            runWarnings += warning("Google Places", e)
        }
        return out
    }

    private fun placeLead(p: PlaceHit, request: SearchRequest, query: String): Lead {
        val now = System.currentTimeMillis()
        val mapsUrl = "https://www.google.com/maps/place/?q=place_id:${p.placeId}"
        val (siteUrl, status) = WebsiteClassifier.classify(p.website)
        return Lead(
            name = p.name,
            niche = request.niche,
            city = request.city,
            area = request.areas.firstOrNull(),
            address = p.address,
            phone = p.phone,
            website = siteUrl,
            websiteStatus = status,
            phoneSource = mapsUrl.takeIf { p.phone != null },
            status = LeadStatus.NEW,
            createdAt = now,
            verifiedAt = now,
            origin = Sources.PLACES,
            sourceUrl = mapsUrl,
            foundVia = query,
            sourceId = "places:${p.placeId}",
            provider = ProviderId.PLACES.wire,
        ).withSocials(
            // A social-only website URL IS the lead's social presence: record it
            // as a platform link too.
            if (status == WebsiteStatus.SOCIAL_ONLY && siteUrl != null) SocialLinks.fromHrefs(listOf(siteUrl))
            else Socials(),
        )
    }

    private fun rootOf(url: String): String? = try {
        val u = URI(url)
        val host = u.host
        if (host.isNullOrBlank()) null else "${u.scheme}://${u.authority}/"
    } catch (_: Exception) { null }

    companion object {
        /**
         * Hits requested per SERP page.
         */
        const val RESULTS_PER_QUERY = 10
        // One retry on a transient rate limit after this backoff, then
        // failover to the next provider in the chain.
        const val RATE_BACKOFF_MS = 1_500L
    }
}
