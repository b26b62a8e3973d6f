/*
 * Checks field escaping and row layout for CsvExporter. escape quotes fields that hold commas,
 * quotes or line breaks, doubles any inner quotes, and puts a quote in front of values a
 * spreadsheet could read as a formula; toCsv writes the header and one row per lead.
 */
package com.evtalio.core.export

import com.evtalio.core.model.ContactAlt
import com.evtalio.core.model.Lead
import org.junit.Assert.assertEquals
import org.junit.Test

class CsvExporterTest {

    @Test
    fun escapingQuotesAndGuardsFormulas() {
        assertEquals("plain", CsvExporter.escape("plain"))
        assertEquals("\"a, b\"", CsvExporter.escape("a, b"))
        assertEquals("\"say \"\"hi\"\"\"", CsvExporter.escape("say \"hi\""))
        assertEquals("\"line1\nline2\"", CsvExporter.escape("line1\nline2"))
        assertEquals("'=SUM(A1)", CsvExporter.escape("=SUM(A1)"))
        assertEquals("'-5", CsvExporter.escape("-5"))
        // A lone carriage return gets both treatments: the formula guard first, then quoting for
        // the line break.
        assertEquals("\"'\r\"", CsvExporter.escape("\r"))
        assertEquals("+923001234567 | +441234567", CsvExporter.escape("+923001234567 | +441234567"))
        // A plus followed by a space is guarded, while the plus-led value above is not, so the
        // guard looks at more than the first character.
        assertEquals("'+92 300", CsvExporter.escape("+92 300"))
    }

    @Test
    fun rowsFollowTheHeaderWithAttributionPerOrigin() {
        val web = Lead(sourceId = "web:1", name = "Acme, Ltd", niche = "gym", city = "Lahore", origin = "web",
            provider = "brave", createdAt = 0, alternates = listOf(ContactAlt("phone", "+923001234567", "https://acme.pk")),
            otherEmails = listOf("a@acme.pk", "b@acme.pk"))
        val lines = CsvExporter.toCsv(listOf(web, web.copy(sourceId = "osm:2", name = "Beta", origin = "osm"))).split('\n')
        assertEquals(4, lines.size) // header, two rows, trailing empty
        assertEquals(28, lines[0].split(',').size)
        assertEquals("web:1,\"Acme, Ltd\",gym,Lahore,,,,,,not_listed,,,,new,1970-01-01T00:00:00Z,,Web search (brave),web,,,brave," +
            "phone: +923001234567 (source https://acme.pk),,a@acme.pk | b@acme.pk,,,,", lines[1])
        // Column 16 is the attribution, which follows the origin: web search with the provider's
        // name, or the map credit for osm.
        assertEquals("© OpenStreetMap contributors", lines[2].split(',')[16])
    }
}
