package com.evtalio.core.crawler

import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The crawler on the businesses' websites of the stand-ins (netns test host, stubs/data/web.json). */
class WebsiteCrawlerTest {

    @Test
    fun aPathDisallowedByRobotsIsNotFetched() = runBlocking {
        // www.gulbergdental.example disallows /contact, the only page with its e-mail.
        val hints = WebsiteCrawler(perDomainDelayMs = 0).crawlContacts("www.gulbergdental.example")
        assertEquals(listOf<String>(), hints.emails)
        assertEquals(listOf("+924235870011"), hints.phones)
        assertEquals("https://www.gulbergdental.example", hints.phoneSource)
    }

    @Test
    fun thePageCapAndTheDelayPerHostBoundTheCrawl() = runBlocking {
        val home = "https://smiledental-lahore.example/"
        val one = WebsiteCrawler(maxPages = 1, perDomainDelayMs = 0).crawlContacts(home)
        assertEquals(listOf<String>(), one.emails)
        assertEquals(home, one.phoneSource)

        // Home, about and contact: three fetches, two waits.
        val started = System.currentTimeMillis()
        val all = WebsiteCrawler(perDomainDelayMs = 700).crawlContacts(home)
        assertTrue(System.currentTimeMillis() - started >= 1_400)
        assertEquals(listOf("info@smiledental-lahore.example"), all.emails)
        assertEquals("${home}contact", all.emailSource)
    }

    @Test
    fun aRedirectToThisMachineIsNotFollowed() = runBlocking {
        // movedclinic.example redirects every path to updates.example, a name of this machine.
        val sent = java.util.Collections.synchronizedList(mutableListOf<String>())
        val http = WebsiteCrawler.defaultClient().newBuilder().eventListener(object : EventListener() {
            override fun requestHeadersEnd(call: Call, request: Request) { sent += request.url.host }
        }).build()
        WebsiteCrawler(http, perDomainDelayMs = 0).crawlContacts("movedclinic.example")
        // robots.txt and the home page; neither redirect is sent.
        assertEquals(listOf("movedclinic.example", "movedclinic.example"), sent)
    }
}
