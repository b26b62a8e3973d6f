/*
 * Checks ContactExtractor.parse on raw HTML: JSON-LD data, mailto and tel links, same-site contact
 * links and page text feed one result, and the title is the fallback name.
 */
package com.evtalio.core.websearch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ContactExtractorTest {

    @Test
    fun jsonLdLinksAndTextAllFeedTheContacts() {
        val html = """
            <html><head><title>Smile Dental | Karachi</title>
            <script type="application/ld+json">
              {"@graph":[{"@type":"WebSite","name":"Site"},
                {"@type":"Dentist","name":"Smile Dental Clinic","telephone":"0300 1234567",
                 "address":{"streetAddress":"12 Main Road","addressLocality":"Karachi"}}]}
            </script></head><body>
            <a href="mailto:Info@SmileDental.pk?subject=hi">mail</a>
            <a href="tel:+92 42 1234567">call</a>
            <a href="/contact-us#form">Contact</a> <a href="https://other.pk/contact">x</a>
            <p>Write to bookings@smiledental.pk</p>
            </body></html>
        """.trimIndent()
        val info = ContactExtractor.parse(html, "https://smiledental.pk/")
        // The Dentist entry of the @graph supplies the name and type, not the WebSite entry's
        // "Site".
        assertEquals("Smile Dental Clinic", info.businessName)
        assertTrue(info.address!!.contains("12 Main Road"))
        assertEquals(listOf("+923001234567", "+92421234567"), info.phones)
        // The mailto query is dropped and the address lowercased; the address found in body text
        // follows in page order.
        assertEquals(listOf("info@smiledental.pk", "bookings@smiledental.pk"), info.emails)
        // The relative link is resolved against the page URL without its fragment, and the link to
        // another host is left out.
        assertEquals(listOf("https://smiledental.pk/contact-us"), info.contactLinks)
        assertEquals(listOf("Dentist"), info.types)
        assertTrue(info.textSample.contains("write to bookings"))
    }

    @Test
    fun withoutJsonLdTheNameComesFromTheTitle() {
        val info = ContactExtractor.parse("<title>Bright Teeth - Home</title><p>No contacts</p>", "https://bright.pk/")
        assertEquals("Bright Teeth", info.businessName)
        assertTrue(info.phones.isEmpty() && info.emails.isEmpty())
    }
}
