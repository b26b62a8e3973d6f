package com.evtalio.app.data

import android.content.Context
import com.evtalio.app.settings.SecureStore
import com.evtalio.core.ai.AiProvider
import com.evtalio.core.ai.AiProviderConfig
import com.evtalio.core.ai.AiProviderFactory
import com.evtalio.core.compliance.DncMatcher
import com.evtalio.core.export.CsvExporter
import com.evtalio.core.geo.SearchLocation
import com.evtalio.core.model.Lead
import com.evtalio.core.model.SearchRequest
import com.evtalio.core.model.Sources
import com.evtalio.core.osm.NicheTagStore
import com.evtalio.core.search.LeadFingerprint
import com.evtalio.core.search.SearchKey
import com.evtalio.core.search.SearchPipeline
import com.evtalio.core.search.SeenIndex
import com.evtalio.core.websearch.ProviderId
import com.evtalio.core.websearch.WebSearchConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class LeadRepository(
    private val context: Context,
    private val db: AppDatabase = AppDatabase.get(context),
    internal val store: SecureStore = SecureStore(context)
) {
    // Leads are stored in the local database in both modes; server search
    // results are synced into it.
    fun observeLeads(q: String?, status: String?): Flow<List<Lead>> =
        db.leads().observeFiltered(q, status).map { it.map(LeadEntity::toLead) }

    suspend fun allLeads(): List<Lead> = db.leads().observeAll().first().map { it.toLead() }
    suspend fun get(id: Long): Lead? = db.leads().get(id)?.toLead()

    suspend fun updateStatus(id: Long, status: String) {
        // An unknown id is a no-op.
        db.leads().get(id)?.let { db.leads().update(it.copy(status = status)) }
    }
    suspend fun delete(id: Long) = db.leads().delete(id)

    // --- Do Not Contact ---
    suspend fun addDnc(value: String, reason: String) {
        val clean = value.trim().lowercase()
        db.dnc().insert(DncEntity(value = clean, reason = reason))
        // Propagate to the server so remote searches honor the list too.
        if (store.mode.first() == "server") {
            // The local entry is already saved; a server failure, including a missing token, is
            // swallowed so it cannot undo or block the local add.
            kotlin.runCatching { withContext(Dispatchers.IO) { remote().addDoNotContact(clean, reason) } }
        }
    }

    /**
     * A phone or email listed twice is added only once.
     */
    suspend fun addLeadToDnc(lead: Lead, reason: String) {
        (lead.allPhones + lead.allEmails).distinct().forEach { addDnc(it, reason) }
    }

    suspend fun dncMatcher(): DncMatcher = DncMatcher(db.dnc().allValues())

    /**
     * The DNC list is applied at export time, so entries added after a lead was stored still
     * exclude it.
     */
    suspend fun exportableLeads(): List<Lead> = dncMatcher().filter(allLeads())
    suspend fun exportCsv(): String = CsvExporter.toCsv(exportableLeads())
    suspend fun exportCsvFor(leads: List<Lead>): String = CsvExporter.toCsv(dncMatcher().filter(leads))

    // --- Sync with the server ---
    private suspend fun upsertBySource(leads: List<Lead>) {
        // Clear duplicate source rows first, then upsert keeping existing row ids.
        db.leads().deleteDuplicateSources()
        // Duplicates are deleted first so bySourceId resolves to at most one row per source.
        val entities = leads.map { lead ->
            val existing = db.leads().bySourceId(lead.sourceId)
            // Reusing the existing row id makes upsert replace that row; id 0 inserts a new one.
            LeadEntity.from(lead).copy(id = existing?.id ?: 0)
        }
        db.leads().upsertAll(entities)
    }

    private suspend fun remote(): RemoteApi {
        val url = store.serverUrl.first()
        // A missing token throws, so every remote call fails before contacting the server.
        val token = store.readSecret(SecureStore.SecretKind.SERVER_TOKEN)
            ?: error("Server token missing")
        return RemoteApi(url, token)
    }

    // --- Server-run scheduled searches ---
    suspend fun listSchedules(): List<RemoteApi.ScheduleItem> =
        withContext(Dispatchers.IO) { remote().listSchedules() }

    suspend fun createSchedule(
        niche: String,
        location: SearchLocation,
        time: String,
        sources: Set<String> = setOf("osm")
    ): Unit = withContext(Dispatchers.IO) { remote().createSchedule(niche, location, time, sources) }

    // Resolve a locality on the IO dispatcher.
    suspend fun resolveLocation(location: SearchLocation): SearchLocation =
        withContext(Dispatchers.IO) { com.evtalio.app.data.resolveLocation(location) }

    suspend fun setScheduleEnabled(id: Long, enabled: Boolean): Unit =
        withContext(Dispatchers.IO) { remote().setScheduleEnabled(id, enabled) }

    suspend fun deleteSchedule(id: Long): Unit =
        withContext(Dispatchers.IO) { remote().deleteSchedule(id) }

    // A configured AI-enrichment provider, or null when no key is present or setup fails.
    private suspend fun aiProvider(): AiProvider? {
        val type = store.aiType.first()
        // A blank key is treated the same as no key, disabling AI enrichment.
        val key = store.readAiKey(type)?.takeIf { it.isNotBlank() } ?: return null
        return try {
            AiProviderFactory.create(
                AiProviderConfig(
                    type = type,
                    baseUrl = store.aiBaseUrl.first(),
                    model = store.aiModel.first(),
                    apiKey = key
                )
            )
        } catch (e: Exception) {
            // Provider setup failure disables enrichment instead of failing the search.
            null
        }
    }

    // Web Search Mode config: the provider the user activated plus the saved
    // secure-stored keys for every provider that has one.
    private suspend fun webConfig(): WebSearchConfig {
        // Providers with no saved secret are left out of the map.
        val keys = ProviderId.entries.mapNotNull { id ->
            store.readSecret(SecureStore.SecretKind.forProvider(id))?.let { id to it }
        }.toMap()
        return WebSearchConfig(
            activeProvider = ProviderId.fromWire(store.webActive.first()),
            fallbackProvider = ProviderId.fromWire(store.webFallback.first()),
            keys = keys,
            usePlaces = store.usePlaces.first(),
            useFirecrawl = store.useFirecrawl.first()
        )
    }

    // --- Local standalone search (OSM always free; Web Search only when chosen) ---
    // An empty `sources` selection means OSM-only: searching with nothing
    // selected must never start a paid Web Search.
    suspend fun runStandaloneSearch(
        niche: String, location: SearchLocation, filter: String,
        sources: Set<String> = setOf("osm"),
        onProgress: suspend (String) -> Unit,
        limit: Int = 0,
        onLive: suspend (LiveProgress) -> Unit = {}
    ): SearchOutcome = withContext(Dispatchers.IO) {
        val overpass = store.overpassUrl.first()
        val warnings = mutableListOf<String>()
        var effectiveSources = sources.ifEmpty { setOf("osm") }
        // Add Google Places when the user enabled it and a Places key is saved.
        val webConfig = webConfig()
        // Places is added only when it is enabled and a Places key is actually stored.
        effectiveSources = Sources.withPlaces(
            effectiveSources, webConfig.usePlaces,
            webConfig.keyFor(ProviderId.PLACES) != null
        )

        // Monthly cap: once reached, web and Places sources are dropped for this run.
        val monthlyCap = store.webMonthlyCap.first()
        // A cap of 0 or less disables the check. With a cap of 100 and 100 calls already made this
        // month, web and Places are removed; OSM-only runs are never affected.
        if (monthlyCap > 0 && store.searchCallsThisMonth() >= monthlyCap &&
            (effectiveSources.contains("web") || effectiveSources.contains("places"))) {
            // Removing both paid sources can empty the set, so it falls back to OSM rather than
            // searching nothing.
            effectiveSources = (effectiveSources - "web" - "places").ifEmpty { setOf("osm") }
            warnings += "Monthly web search cap ($monthlyCap) reached - OSM only for this run."
        }
        val useWeb = effectiveSources.contains("web") || effectiveSources.contains("places")

        val email = store.contactEmail.first()
        // The web config is passed only when a web or Places source survived the cap, so the
        // pipeline gets null otherwise.
        val web = if (useWeb) webConfig else null
        val pipeline = SearchPipeline.createDefault(contactEmail = email, overpassUrl = overpass, ai = aiProvider(), webSearch = web, tagStore = DeviceTagStore())
        // This snapshot is taken before streaming so the summary can tell new leads from existing
        // ones.
        val existing = db.leads().observeAll().first().map { it.toLead() }
        val dnc = dncMatcher()
        val excludeSeen = store.excludeSeen.first()
        val requireContact = store.requireContact.first()
        val searchKey = SearchKey.of(location.countryCode, location.state, location.city, niche)
        val history = db.searchHistory()
        // A search with no history counts as zero prior runs.
        val priorRuns = history.history(searchKey)?.runs ?: 0
        // The seen index is built only when excluding seen leads is on.
        val seenIndex = if (excludeSeen)
            SeenIndex.forSearch(history.fingerprints(searchKey), existing, location.city, niche)
        else null

        val request = SearchRequest(
            niche = niche, city = location.city,
            filter = filter,
            sources = effectiveSources,
            webPages = store.webDepth.first(),
            dnc = dnc,
            webRun = if (excludeSeen) priorRuns else 0,
            seen = seenIndex,
            country = location.country, countryCode = location.countryCode,
            state = location.state, areaId = location.areaId, bbox = location.bbox,
            targetLimit = limit,
            lat = location.lat, lon = location.lon,
            requireContact = requireContact
        )
        // Persist leads as they stream in, so an interrupted search keeps
        // what it found so far.
        val persister = StreamPersister(existing, DaoSink())
        // The flag stays false if collecting throws or is cancelled, so StandaloneSearchFinish can tell a
        // partial run from a finished one.
        val completed = Ref.BooleanRef()
        try {
            pipeline.stream(request, existing).collect(
                StandaloneSearchCollector(persister, warnings, onProgress, onLive, Ref.ObjectRef(), Ref.ObjectRef())
            )
            completed.element = true
        } finally {
            // NonCancellable lets StandaloneSearchFinish still suspend and write after the caller cancels;
            // without it, history and persisted state would be skipped exactly when a search is
            // interrupted.
            withContext(NonCancellable) {
                StandaloneSearchFinish(pipeline, this@LeadRepository, searchKey, persister, completed,
                    excludeSeen, useWeb, limit, priorRuns)()
            }
        }
        // This is read only after the finally block, so a missing final result surfaces as an
        // error once StandaloneSearchFinish has already run.
        val result = persister.done
            ?: error("Search ended without a result")
        summarize(existing, result.leads, warnings,
            skippedSeen = result.stats.skippedSeen,
            rejectedUnrelated = result.stats.rejectedUnrelated,
            excludedSeen = excludeSeen,
            limit = limit,
            limitReached = result.stats.limitReached,
            mapUnavailable = result.stats.mapUnavailable)
    }

    // Writes streamed leads straight to the local database.
    private inner class DaoSink : LeadSink {
        override suspend fun upsert(leads: List<Lead>) = upsertBySource(leads)
        override suspend fun deleteBySource(sourceId: String) = db.leads().deleteBySourceId(sourceId)
    }

    // Learned niche tags, persisted on-device.
    private inner class DeviceTagStore : NicheTagStore {
        override suspend fun load(niche: String): String? = store.nicheTags(niche)
        override suspend fun save(niche: String, tags: String) = store.saveNicheTags(niche, tags)
    }

    // Leads written after a given epoch time.
    fun observeSince(since: Long): Flow<List<Lead>> =
        db.leads().observeSince(since).map { it.map { e -> e.toLead() } }

    // --- Server-run search mode: enqueue a job on the server, poll, then pull results ---
    suspend fun runServerSearch(
        niche: String, location: SearchLocation, filter: String,
        sources: Set<String> = setOf("osm"),
        onProgress: suspend (String) -> Unit
    ): SearchOutcome = withContext(Dispatchers.IO) {
        val api = remote()
        // This snapshot is taken before the sync so new leads can be counted afterwards.
        val before = db.leads().observeAll().first().map { it.toLead() }
        val excludeSeen = store.excludeSeen.first()
        val effectiveSources = sources.ifEmpty { setOf("osm") }
        val jobId = api.createJob(niche, location, filter, effectiveSources, excludeSeen = excludeSeen)
        var status = api.jobStatus(jobId)
        // `retry_wait` is non-terminal, so keep polling through it.
        while (status.state in setOf("queued", "running", "retry_wait")) {
            onProgress("${status.state}: ${status.progress}")
            delay(1500)
            status = api.jobStatus(jobId)
        }
        onProgress(status.state)
        // Only "failed" throws; any other terminal state goes on to pull leads. A blank error gets
        // a default message.
        if (status.state == "failed") {
            error(status.error.ifBlank { "Server job failed" })
        }
        val remoteLeads = api.listLeads()
        upsertBySource(remoteLeads)
        // Server warnings arrive as one newline-separated string, and blank lines are dropped.
        val warnings = status.warnings.lines().filter { it.isNotBlank() }
        summarize(before, remoteLeads, warnings,
            skippedSeen = status.skippedSeen,
            rejectedUnrelated = status.rejectedUnrelated,
            excludedSeen = excludeSeen)
    }

    // Records the run's fingerprints and search history.
    internal suspend fun recordSearch(key: String, fresh: List<Lead>, advance: Int, priorRuns: Int) {
        val dao = db.searchHistory()
        val now = System.currentTimeMillis()
        // One lead can yield several fingerprints, and the set removes ones shared across leads
        // before insert.
        val prints = fresh.flatMap { LeadFingerprint.of(it) }.toSet()
        dao.addFingerprints(prints.map { FingerprintEntity(searchKey = key, fingerprint = it, createdAt = now) })
        // With priorRuns 3 and advance 1 the stored run count becomes 4. lastNewCount records only
        // this run's fresh leads.
        dao.saveHistory(SearchHistoryEntity(searchKey = key, runs = priorRuns + advance, lastRunAt = now, lastNewCount = fresh.size))
    }

    private fun summarize(
        before: List<Lead>,
        after: List<Lead>,
        warnings: List<String>,
        skippedSeen: Int = 0,
        rejectedUnrelated: Int = 0,
        excludedSeen: Boolean = false,
        limit: Int = 0,
        limitReached: Boolean = false,
        mapUnavailable: String? = null
    ): SearchOutcome {
        val beforeIds = before.associateBy { it.sourceId }
        // A lead is new when its sourceId was absent from the snapshot taken before the run.
        val fresh = after.filter { it.sourceId !in beforeIds }
        // Counts leads now marked merged that were not merged before, new leads included. A lead
        // that was "osm" and is now "merged" counts once; one already "merged" does not count
        // again.
        val mergedCount = after.count { it.origin == "merged" && beforeIds[it.sourceId]?.origin != "merged" }
        // Streaming and the server can repeat the same warning, so duplicates are collapsed here.
        return SearchOutcome(
            total = after.size,
            osmNew = fresh.count { it.origin == "osm" },
            webNew = fresh.count { it.origin == "web" },
            placesNew = fresh.count { it.origin == "places" },
            merged = mergedCount,
            warnings = warnings.distinct(),
            skippedSeen = skippedSeen,
            rejectedUnrelated = rejectedUnrelated,
            excludedSeen = excludedSeen,
            limit = limit,
            limitReached = limitReached,
            mapUnavailable = mapUnavailable
        )
    }
}
