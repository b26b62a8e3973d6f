/*
 * Checks OutreachTemplates: placeholders match ignoring case and inner spaces, unknown ones stay
 * as written and are reported once in first-seen order, and blank templates fall back to defaults.
 */
package com.evtalio.core.outreach

import com.evtalio.core.model.Lead
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OutreachTemplatesTest {

    private val lead = Lead(sourceId = "osm:1", name = " Smile Dental ", niche = "dentist", city = "Lahore")

    @Test
    fun composeFillsPlaceholdersAndAppendsTheOptOutFooter() {
        // The subject's CRLF becomes a space, so the Bcc text stays in the subject; body CRLFs
        // become LF and the trailing blank lines shrink to one.
        val d = OutreachTemplates.compose(lead, "Sara", "Hello {{ Business_Name }}\r\nBcc: x@y.z", "Hi {{business_name}} in {{city}} ({{category}}), {{unknown}}\r\n\r\n{{sender_name}}\n\n\n")
        assertEquals("Hello Smile Dental Bcc: x@y.z", d.subject)
        assertEquals("Hi Smile Dental in Lahore (dentist), {{unknown}}\n\nSara\n\n" + OutreachTemplates.footer(), d.body)
    }

    @Test
    fun blankTemplatesUseTheDefaults() {
        val d = OutreachTemplates.compose(lead, "Sara", "  ", "")
        assertEquals("Quick idea for Smile Dental", d.subject)
        assertTrue(d.body.startsWith("Hi Smile Dental team,") && d.body.contains("dentist businesses in Lahore"))
        assertTrue(d.body.endsWith("Best,\nSara\n\n--\n" + OutreachTemplate.OPT_OUT))
    }

    @Test
    fun unknownPlaceholdersAreReportedOnceInOrder() {
        assertEquals(listOf("first_name", "phone"), OutreachTemplates.unknown("{{First_Name}} {{city}} {{ phone }} {{first_name}}"))
        // A value holding a token is inserted literally and not expanded again.
        assertEquals("a {{city}} b", OutreachTemplates.render("a {{business_name}} b", mapOf("business_name" to "{{city}}", "city" to "X")))
        // Replacing "cd" (indices 2 to 4) with the eight-character token gives a cursor of 2 + 8 =
        // 10, just after it.
        assertEquals("ab{{city}}ef" to 10, OutreachTemplates.insertAt("abcdef", 4, 2, "city"))
    }
}
