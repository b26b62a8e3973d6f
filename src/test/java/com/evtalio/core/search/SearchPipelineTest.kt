/*
 * Checks SearchPipeline in two ways: toLead mapping one OSM element's tags to a Lead, and whole
 * runs against a local HTTP server that answers both the Nominatim search and the Overpass
 * interpreter. The fake Overpass gives nothing for the area query, forcing the bbox fallback, then
 * four elements of which only the two named dentists should remain. Every query body is recorded
 * so the tests can check the Overpass QL sent.
 */
package com.evtalio.core.search

import com.evtalio.core.compliance.DncMatcher
import com.evtalio.core.crawler.WebsiteCrawler
import com.evtalio.core.model.OsmElement
import com.evtalio.core.model.SearchProgress
import com.evtalio.core.model.SearchRequest
import com.evtalio.core.model.WebsiteStatus
import com.evtalio.core.osm.NominatimClient
import com.evtalio.core.osm.OverpassClient
import com.evtalio.core.osm.RateLimiter
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchPipelineTest {

    @Test
    fun toLeadTakesContactsWebsiteAndAddressFromTags() {
        val el = OsmElement(
            "node", 42, mapOf(
                "name" to "Smile Dental", "amenity" to "dentist",
                "phone" to "0300 1234567;042 1234567", "contact:email" to "Info@SmileDental.pk",
                "website" to "smiledental.pk", "addr:housenumber" to "12", "addr:street" to "Main Road",
                "addr:city" to "Karachi",
            ),
        )
        val lead = SearchPipeline.toLead(el, SearchRequest(niche = "dentist", city = "Karachi"))
        assertEquals("node/42", lead.sourceId)
        // The phone tag holds two numbers split by ';': the first becomes the main phone and the
        // rest otherPhones, both in +92 form, so 0300 1234567 becomes +923001234567.
        assertEquals("+923001234567", lead.phone)
        assertEquals(listOf("+92421234567"), lead.otherPhones)
        assertEquals("info@smiledental.pk", lead.email)
        assertEquals("https://smiledental.pk", lead.website)
        assertEquals(WebsiteStatus.LISTED, lead.websiteStatus)
        assertEquals("https://www.openstreetmap.org/node/42", lead.phoneSource)
        assertEquals("12 Main Road, Karachi", lead.address)
        assertEquals("osm", lead.origin)
    }

    @Test
    fun toLeadMarksSocialOnlyWebsiteAndFallsBackToEnglishName() {
        // With no name tag, name:en is used; a facebook URL makes the site SOCIAL_ONLY; with no
        // phone the phone source stays null as well.
        val el = OsmElement("way", 7, mapOf("name:en" to "Clinic Seven", "contact:website" to "https://facebook.com/clinic7"))
        val lead = SearchPipeline.toLead(el, SearchRequest(niche = "dentist", city = "Karachi"))
        assertEquals("Clinic Seven", lead.name)
        assertEquals(WebsiteStatus.SOCIAL_ONLY, lead.websiteStatus)
        assertNull(lead.phone)
        assertNull(lead.phoneSource)
    }

    // A local Nominatim/Overpass pair: the area query is empty, the bbox query has the elements.
    private val queries = mutableListOf<String>()
    /**
     * Port 0 takes any free port; JUnit builds a fresh instance per test, so each test gets its
     * own server and empty query list, which keeps the query count exact.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/search") { ex ->
            reply(ex, """[{"osm_type":"relation","osm_id":1,"class":"boundary","display_name":"Karachi",
                "lat":"24.86","lon":"67.01","boundingbox":["24.7","25.0","66.9","67.2"]}]""")
        }
        createContext("/api/interpreter") { ex ->
            val ql = URLDecoder.decode(ex.requestBody.readBytes().decodeToString().removePrefix("data="), "UTF-8")
            synchronized(queries) { queries += ql }
            // Element 3 has no name and element 4 is a cafe; both are expected to be dropped.
            reply(
                ex,
                if ("area(" in ql) """{"elements":[]}""" else """{"elements":[
                {"type":"node","id":1,"lat":24.9,"lon":67.0,"tags":{"amenity":"dentist","name":"Smile Dental","phone":"0300 1234567"}},
                {"type":"way","id":2,"center":{"lat":24.8,"lon":67.1},"tags":{"amenity":"dentist","name":"Bright Teeth"}},
                {"type":"node","id":3,"tags":{"amenity":"dentist"}},
                {"type":"node","id":4,"tags":{"amenity":"cafe","name":"Not A Dentist"}}]}""",
            )
        }
        start()
    }

    private fun reply(ex: com.sun.net.httpserver.HttpExchange, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @After
    fun stop() = server.stop(0)

    private fun pipeline(): SearchPipeline {
        val base = "http://127.0.0.1:${server.address.port}"
        return SearchPipeline(
            NominatimClient(contactEmail = "t@test.invalid", rateLimiter = RateLimiter(0), baseUrl = base),
            OverpassClient(endpoint = "$base/api/interpreter", contactEmail = "t@test.invalid", rateLimiter = RateLimiter(0)),
            WebsiteCrawler(),
        )
    }

    @Test
    fun emptyAreaQueryFallsBackToBboxAndKeepsNamedMatchingElements() = runBlocking {
        val stages = mutableListOf<SearchProgress>()
        val leads = pipeline().run(
            SearchRequest(niche = "dentist", city = "Karachi", crawlWebsites = false),
            onProgress = { stages += it },
        )
        assertEquals(listOf("Smile Dental", "Bright Teeth"), leads.map { it.name })
        assertEquals(2, queries.size)
        // The relation with osm_id 1 is queried as area 3600000001, Overpass giving relation areas
        // the relation id plus 3600000000.
        assertTrue(queries[0].contains("area(3600000001)->.a;"))
        // Nominatim's [minlat, maxlat, minlon, maxlon] goes to Overpass as south,west,north,east.
        assertTrue(queries[1].contains("""nwr["amenity"="dentist"](24.7,66.9,25.0,67.2);"""))
        // osm_done is expected to count 2, the elements kept after filtering.
        assertTrue(stages.any { it.stage == "osm_done" && it.found == 2 })
        assertEquals("done", stages.last().stage)
    }

    @Test
    fun doNotContactLeadsAreSkippedAndTheTargetEndsTheRun() = runBlocking {
        val request = SearchRequest(
            niche = "dentist", city = "Karachi", crawlWebsites = false,
            dnc = DncMatcher(listOf("+923001234567")), targetLimit = 1,
        )
        // Only the final Done event carries the leads and stats.
        val done = pipeline().stream(request).filterIsInstance<SearchEvent.Done>().last()
        assertEquals(listOf("Bright Teeth"), done.leads.map { it.name })
        assertEquals(1, done.stats.skippedDnc)
        assertTrue(done.stats.limitReached)
    }
}
