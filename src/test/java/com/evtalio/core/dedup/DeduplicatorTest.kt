/*
 * Checks how Deduplicator.merge folds incoming leads into held ones. Two records count as one
 * business when they share a normalised phone, an e-mail that differs only in case, or a site
 * host, or when they come from different origins and have the same name, city and compatible
 * addresses. The tests also check which record supplies the primary contacts and which keeps
 * identity and state, and how leftover contacts end up in other phones, other e-mails and
 * alternates. The lead helper builds a dentist lead with a fixed creation time, listed or not
 * listed according to whether a website is given.
 */
package com.evtalio.core.dedup

import com.evtalio.core.model.Lead
import com.evtalio.core.model.LeadStatus
import com.evtalio.core.model.WebsiteStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeduplicatorTest {

    private fun lead(id: String, name: String, origin: String = "osm", city: String = "Lahore", address: String? = null,
                     phone: String? = null, email: String? = null, website: String? = null) =
        Lead(sourceId = id, name = name, niche = "dentist", city = city, address = address, phone = phone,
            email = email, website = website, origin = origin, createdAt = 1L,
            websiteStatus = if (website != null) WebsiteStatus.LISTED else WebsiteStatus.NOT_LISTED)

    @Test
    fun sameNormalizedPhoneMergesAndKeepsEveryContact() {
        val held = lead("osm:1", "Smile Dental", phone = "0300 1234567", email = "info@smile.pk")
            .copy(otherPhones = listOf("+92 42 1234567"))
        val again = lead("osm:2", "Smile Dental Clinic", phone = "+92 300 1234567", email = "desk@smile.pk")
            .copy(otherEmails = listOf("INFO@smile.pk"))
        // Held records come first and the incoming batch second; both records here are map
        // records, so the held one stays primary.
        val merged = Deduplicator.merge(listOf(held), listOf(again))
        assertEquals(1, merged.size)
        val m = merged.single()
        assertEquals("osm:1", m.sourceId)
        // The primary phone keeps its original spelling; only the comparison uses the normalised
        // form.
        assertEquals("0300 1234567", m.phone)
        // Others are the union minus the primary: the equal-after-normalising phone and the
        // case-variant e-mail are not repeated.
        assertEquals(listOf("+92 42 1234567"), m.otherPhones)
        // The held e-mail also appears, upper-cased, in the incoming other e-mails and is dropped,
        // so only the incoming primary e-mail is left.
        assertEquals(listOf("desk@smile.pk"), m.otherEmails)
        // 0300 1234567 and +92 300 1234567 both normalise to +923001234567, so only the losing
        // e-mail becomes an alternate.
        assertEquals(listOf("email" to "desk@smile.pk"), m.alternates.map { it.type to it.value })
    }

    @Test
    fun duplicatesInsideOneBatchCollapse() {
        val a = lead("web:1", "Acme", origin = "web", email = "hello@acme.pk")
        val b = lead("web:2", "Other name", origin = "web", email = "Hello@Acme.pk")
        // Matching also runs inside one batch: the second record shares an e-mail except for case
        // and collapses into the first despite its different name.
        assertEquals(listOf("web:1"), Deduplicator.merge(emptyList(), listOf(a, b)).map { it.sourceId })
    }

    @Test
    fun webRecordBecomesPrimaryOverMapRecordButKeepsIdentityAndState() {
        // id and status represent stored and user-set state that must survive the merge.
        val map = lead("osm:7", "Ali Traders Pvt Ltd", phone = "03001111111").copy(id = 5, status = LeadStatus.CONTACTED)
        val web = lead("web:x", "Ali Traders", origin = "web", phone = "03002222222", website = "https://alitraders.pk")
        val m = Deduplicator.merge(listOf(map), listOf(web)).single()
        assertEquals(5L, m.id)
        assertEquals("osm:7", m.sourceId)
        assertEquals("Ali Traders Pvt Ltd", m.name)
        assertEquals(LeadStatus.CONTACTED, m.status)
        // The web record's phone and website become primary, the map phone is kept as an
        // alternate, and the origin becomes merged.
        assertEquals("merged", m.origin)
        assertEquals("03002222222", m.phone)
        assertEquals("https://alitraders.pk", m.website)
        assertEquals(listOf("phone" to "03001111111"), m.alternates.map { it.type to it.value })
    }

    @Test
    fun crossOriginMatchRules() {
        // This is the base record for the four name-matching cases below.
        val osm = lead("osm:1", "Smile Dental", address = "12 Mall Road Lahore")
        // Same name and city from another origin, compatible address: one business.
        assertEquals(1, Deduplicator.merge(listOf(osm), listOf(lead("web:1", "Smile Dental", "web", address = "Mall Road, Lahore"))).size)
        // Same name, other branch address: two businesses.
        assertEquals(2, Deduplicator.merge(listOf(osm), listOf(lead("web:2", "Smile Dental", "web", address = "Canal Bank Johar Town"))).size)
        // Same name in another city: two businesses.
        assertEquals(2, Deduplicator.merge(listOf(osm), listOf(lead("web:3", "Smile Dental", "web", city = "Karachi"))).size)
        // Same origin never matches by name.
        assertEquals(2, Deduplicator.merge(listOf(osm), listOf(lead("osm:2", "Smile Dental"))).size)
        // Same domain with a similar name matches even with different cities.
        val site = lead("osm:3", "Nova Gym", city = "Lahore", website = "https://www.novagym.com")
        assertEquals(1, Deduplicator.merge(listOf(site), listOf(lead("web:4", "Nova Gym Club", "web", city = "DHA", website = "novagym.com/contact"))).size)
    }

    @Test
    fun mergeFillsGapsWithoutThinning() {
        // Within one source id, a null field in the newer record never erases a held value, and a
        // value only the newer record has fills the gap.
        val old = lead("osm:1", "Acme", website = null).copy(pitch = "kept")
        val neu = lead("osm:1", "Acme", website = "https://acme.pk", email = "a@acme.pk").copy(pitch = null)
        val m = Deduplicator.merge(listOf(old), listOf(neu)).single()
        assertEquals("kept", m.pitch)
        assertEquals("https://acme.pk", m.website)
        assertEquals(WebsiteStatus.LISTED, m.websiteStatus)
        assertEquals("a@acme.pk", m.email)
        // Neither record has a phone, so it stays null.
        assertNull(m.phone)
    }
}
