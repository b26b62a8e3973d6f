/*
 * Tests the rules that LeadRepository.runStandaloneSearch applies across runs, along with the
 * error text and session restore the screen relies on. The search rules are: skipping leads
 * already seen, advancing the search history's run count only while skipping is on, and dropping
 * web and Places once the monthly cap is reached. The other checks cover the short text that
 * searchErrorText makes from SearchWorker failures and the age limit SavedSessionRestore applies
 * to a stored session. Before each test, standalone mode, a Serper key and an uncapped web config
 * are written, and the same config is written again afterwards.
 */
package com.evtalio.app.search

import androidx.compose.runtime.mutableStateOf
import com.evtalio.app.SavedSessionRestore
import com.evtalio.app.data.AppDatabase
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.SearchSessionState
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.settings.SecureStore.SecretKind
import com.evtalio.app.testing.AppTestEnv
import com.evtalio.app.ui.DiscoveryStatus
import com.evtalio.app.ui.searchErrorText
import com.evtalio.app.work.SearchWorker
import com.evtalio.core.geo.SearchLocation
import com.evtalio.core.osm.OverpassRejectedException
import com.evtalio.core.search.SearchKey
import com.evtalio.core.websearch.ProviderId
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules a search rests on: seen-lead skip, web window advance, monthly cap, error text, session restore. */
@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {
    /**
     * start() runs first, so the store and repository are built over a fresh database.
     */
    private val context = AppTestEnv.start()
    private val store = SecureStore(context)
    private val repo = LeadRepository(context)
    private val lahore = SearchLocation("Lahore", "", "Pakistan", "PK")

    @Before
    fun webOnSerper() = runBlocking {
        store.saveMode("standalone")
        store.setRequireContact(false)
        store.saveSecret(SecretKind.SERPER_KEY, "serper-test-key-0001")
        // Serper is the active provider, with Places and Firecrawl off, depth 4 and a monthly cap
        // of 0.
        store.saveWebConfig("serper", "", false, false, 4, 0)
    }

    /** The DataStore outlives this test: no cap for the next. */
    @After
    fun noCap() = runBlocking { store.saveWebConfig("serper", "", false, false, 4, 0) }

    /**
     * Searches for dentist in Lahore over the osm and web sources with a no-op progress callback;
     * the other arguments are passed as they stand.
     */
    private suspend fun search() = repo.runStandaloneSearch("dentist", lahore, "all", setOf("osm", "web"), {}, 25)

    @Test
    fun seenLeadsAreSkippedAndTheWebWindowAdvancesOnlyThen() = runBlocking {
        val history = AppDatabase.get(context).searchHistory()
        // This key must match what the search records for this location and niche, or history(key)
        // returns null and the !! fails.
        val key = SearchKey.of("PK", "", "Lahore", "dentist")
        store.setExcludeSeen(true)
        val first = search()
        // The first run must find web leads, or the second run has nothing to skip; summaryLine
        // serves as the failure message.
        assertTrue(first.summaryLine(), first.webNew > 0)
        val advanced = history.history(key)!!.runs
        assertTrue(advanced > 0)

        val second = search()
        // With exclude-seen on, every lead from the first run is skipped, so nothing counts as
        // new.
        assertEquals(0, second.newTotal)
        assertTrue(second.summaryLine(), second.skippedSeen > 0)

        // Off: nothing is skipped and the window stays where it is.
        store.setExcludeSeen(false)
        val runs = history.history(key)!!.runs
        val third = search()
        assertEquals(0, third.skippedSeen)
        // An unchanged run count shows that the window moves only while skipping is on.
        assertEquals(runs, history.history(key)!!.runs)
    }

    @Test
    fun monthlyCapDropsWebAndPlaces() = runBlocking {
        store.saveSecret(SecretKind.PLACES_KEY, "places-test-key-0001")
        // This sets Places on and the monthly cap to 1; recording one Serper use reaches the cap
        // before the search starts.
        store.saveWebConfig("serper", "", true, false, 4, 1)
        store.addUsage(mapOf(ProviderId.SERPER to 1))
        val o = search()
        assertTrue(o.warnings.toString(), "Monthly web search cap (1) reached - OSM only for this run." in o.warnings)
        // Web and Places add nothing, while OSM still adds leads.
        assertEquals(0, o.webNew + o.placesNew)
        assertTrue(o.osmNew > 0)
    }

    @Test
    fun workerFailuresReadAsShortText() {
        // Turns an exception into the worker's failure Result, reads its KEY_ERROR output and
        // passes that through searchErrorText, the same path the screen's text takes.
        fun shown(e: Exception) = searchErrorText(SearchWorker.failureFor(e).outputData.getString(SearchWorker.KEY_ERROR)!!)
        assertEquals(
            "The map server refused the request. Check the contact e-mail in Settings, then try again.",
            shown(OverpassRejectedException("Overpass HTTP 406: server rejected our User-Agent.")),
        )
        assertEquals("The map server is busy or limiting requests. Wait a minute, then try again.", shown(IOException("Overpass HTTP 429")))
        assertEquals("No internet connection. Check the network and try again.", shown(UnknownHostException("Unable to resolve host leads.example")))
        // An Overpass 406 gets the contact e-mail hint, while a 404 matches none of the cases and
        // shows its message unchanged.
        assertEquals("Overpass HTTP 404", shown(OverpassRejectedException("Overpass HTTP 404")))
    }

    @Test
    fun runningSessionIsRestoredOnlyWithinSixHours() = runBlocking {
        val session = mutableStateOf<SearchSessionState?>(null)
        val liveSince = mutableStateOf(0L)
        val livePct = mutableStateOf<Float?>(null)
        val liveStatus = mutableStateOf<DiscoveryStatus?>(null)
        // SavedSessionRestore writes into these state holders; the first mutableStateOf(false) is
        // passed as it stands.
        val restore = SavedSessionRestore(store, mutableStateOf(false), session, liveSince, livePct, liveStatus)
        val hour = 3_600_000L
        // This session started 7 h ago, which is past the six-hour limit, so run() leaves session
        // null.
        store.writeSearchSession(SearchSessionState(startedAt = System.currentTimeMillis() - 7 * hour, percent = 40, step = 2))
        restore.run()
        assertNull(session.value)

        val fresh = SearchSessionState(startedAt = System.currentTimeMillis() - hour, percent = 40, step = 2, map = 3)
        store.writeSearchSession(fresh)
        restore.run()
        assertEquals(fresh, session.value)
        assertEquals(fresh.startedAt, liveSince.value)
        // A percent of 40 becomes 0.4f, and step and map carry over into DiscoveryStatus.
        assertEquals(0.4f, livePct.value)
        assertEquals(DiscoveryStatus(step = 2, map = 3), liveStatus.value)
    }
}
