/*
 * Tests the pure normalisers. PhoneNormalizer turns numbers into E.164 form, reading them as
 * Pakistani unless a region is given. EmailNormalizer lowercases addresses and rejects
 * placeholder, tracker and image-file matches. SocialLinks builds WhatsApp links from hrefs, and
 * WebsiteClassifier separates a business's own site from social and map profiles.
 */
package com.evtalio.core.normalize

import com.evtalio.core.model.WebsiteStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NormalizersTest {

    @Test
    fun phonesBecomeE164() {
        assertEquals("+923001234567", PhoneNormalizer.normalize("0300-1234567"))
        assertEquals("+92421234567", PhoneNormalizer.normalize("(042) 1234567"))
        // A trunk zero written after the country code is dropped, so +92 0321 becomes +92321.
        assertEquals("+923211234567", PhoneNormalizer.normalize("+92 0321 1234567"))
        // 0044 is read as the international prefix, giving +44 without any region.
        assertEquals("+442079460018", PhoneNormalizer.normalize("0044 20 7946 0018"))
        assertEquals("+442079460018", PhoneNormalizer.normalize("020 7946 0018", "GB"))
        assertEquals("+12125550123", PhoneNormalizer.normalize("(212) 555-0123", "US"))
        // Twelve digits starting with 92 are taken to already carry the country code.
        assertEquals("+923001234567", PhoneNormalizer.normalize("923001234567"))
        assertNull(PhoneNormalizer.normalize("12345"))
        // Too short, or 16 digits against E.164's limit of 15, gives null.
        assertNull(PhoneNormalizer.normalize("1234567890123456"))
    }

    @Test
    fun phoneExtractionSkipsDatesAndDuplicates() {
        val text = "Call 0300 1234567 or +92 300 1234567. Updated 2025-04-26, ref 26/04/2025."
        // Both spellings normalise to the same number, so it is returned once, and date fragments
        // are not taken as phones.
        assertEquals(listOf("+923001234567"), PhoneNormalizer.extract(text))
        assertEquals(listOf("+923001234567", "+923217654321"), PhoneNormalizer.extract("0300 1234567\n0321 7654321"))
    }

    @Test
    fun aWhatsappLinkWithABadEscapeIsSkipped() {
        // A trailing %2 is a broken percent escape, so that href is skipped instead of failing,
        // and the second href decodes %2B to a plus.
        val socials = SocialLinks.fromHrefs(listOf("whatsapp://send?phone=92300%2", "whatsapp://send?phone=%2B923001234567"))
        assertEquals("https://wa.me/923001234567", socials.whatsapp)
    }

    @Test
    fun emailsAreLowercasedAndJunkDropped() {
        assertEquals("info@acme.pk", EmailNormalizer.normalize("  Info@Acme.PK "))
        assertNull(EmailNormalizer.normalize("user@example.com"))
        assertNull(EmailNormalizer.normalize("x@o1.ingest.sentry.io"))
        // The example.com match is on the exact domain: notexample.com passes.
        assertEquals("a@notexample.com", EmailNormalizer.normalize("a@notexample.com"))
        // An image filename with an @2x scale suffix looks like an address but is rejected.
        assertNull(EmailNormalizer.normalize("logo@2x.png"))
        assertNull(EmailNormalizer.normalize("not an email"))
        assertEquals(listOf("sales@acme.pk"), EmailNormalizer.extract("Mail sales@acme.pk or SALES@acme.pk, icon@3x.webp"))
    }

    @Test
    fun websitesAreClassified() {
        assertTrue(WebsiteClassifier.isSocial("m.facebook.com/acme"))
        assertFalse(WebsiteClassifier.isSocial("https://notfacebook.com"))
        assertTrue(WebsiteClassifier.isSocial("https://www.google.com/maps/place/acme"))
        // Only Google Maps paths count as social, not every google.com page.
        assertFalse(WebsiteClassifier.isSocial("https://www.google.com/about"))
        assertEquals("https://acme.pk" to WebsiteStatus.LISTED, WebsiteClassifier.classify(" acme.pk "))
        assertEquals("https://instagram.com/acme" to WebsiteStatus.SOCIAL_ONLY, WebsiteClassifier.classify("https://instagram.com/acme"))
        assertEquals(null to WebsiteStatus.NOT_LISTED, WebsiteClassifier.classify("   "))
        assertEquals("acme.pk", WebsiteClassifier.hostOf("https://WWW.Acme.pk/contact"))
    }
}
