/*
 * Runs LeadRepository against the environment that AppTestEnv starts. The first test runs an
 * OSM-only dentist search for Lahore twice. It checks that the saved leads match the outcome's
 * total, that the query and status filters of observeLeads find the expected lead, and that the
 * second run adds nothing. The second test inserts two leads directly, puts one on Do-Not-Contact,
 * and checks that exportable leads, the CSV and outreach eligibility all leave it out.
 */
package com.evtalio.app.data

import com.evtalio.app.testing.AppTestEnv
import com.evtalio.core.geo.SearchLocation
import com.evtalio.core.model.Lead
import com.evtalio.core.model.LeadStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Standalone search saves the streamed leads (OSM stand-ins, stubs/start); lists filter them; DNC gates them. */
@RunWith(RobolectricTestRunner::class)
class LeadRepositoryTest {
    private val context = AppTestEnv.start()
    private val repo = LeadRepository(context)

    @Test
    fun standaloneSearchSavesLeadsThatFiltersFind() = runBlocking {
        val lahore = SearchLocation("Lahore", "Punjab", "Pakistan", "PK")
        val outcome = repo.runStandaloneSearch("dentist", lahore, "all", setOf("osm"), onProgress = {})
        val saved = repo.allLeads()
        // The outcome's summary line is the failure message, so a failing run shows its counts.
        assertTrue(outcome.summaryLine(), outcome.osmNew > 0)
        assertEquals(saved.size, outcome.total)
        assertTrue(saved.any { it.name == "Smile Dental Clinic" })

        // A query of "smile" with no status filter returns this one lead.
        assertEquals(listOf("Smile Dental Clinic"), repo.observeLeads("smile", null).first().map { it.name })
        val smile = saved.first { it.name == "Smile Dental Clinic" }
        // Status is stored and filtered by its wire string.
        repo.updateStatus(smile.id!!, LeadStatus.CONTACTED.wire())
        assertEquals(listOf(smile.sourceId), repo.observeLeads(null, LeadStatus.CONTACTED.wire()).first().map { it.sourceId })

        // A second run merges by source id instead of adding copies.
        val again = repo.runStandaloneSearch("dentist", lahore, "all", setOf("osm"), onProgress = {})
        // newTotal counts only leads not saved before, so zero here means every lead was merged.
        assertEquals(0, again.newTotal)
        assertEquals(saved.size, repo.allLeads().size)
    }

    @Test
    fun doNotContactEntriesLeaveExportsAndOutreach() = runBlocking {
        val a = Lead(sourceId = "node/1", name = "A Dental", niche = "dentist", city = "Lahore", phone = "+92 42 1111", email = "a@a.example")
        val b = Lead(sourceId = "node/2", name = "B Dental", niche = "dentist", city = "Lahore", email = "B@b.example")
        AppDatabase.get(context).leads().upsertAll(listOf(a, b).map(LeadEntity::from))

        // The DNC entry is made from the saved lead, with "user" as its reason.
        repo.addLeadToDnc(repo.allLeads().first { it.sourceId == "node/2" }, "user")
        assertEquals(listOf("node/1"), repo.exportableLeads().map { it.sourceId })
        val csv = repo.exportCsvFor(repo.allLeads())
        assertTrue(csv.contains("A Dental"))
        assertFalse(csv.contains("B Dental"))
        // Outreach eligibility applies the same Do-Not-Contact list as export.
        assertEquals(listOf("node/1"), OutreachRepository(context).eligible(repo.allLeads()).map { it.sourceId })
    }
}
