package com.evtalio.app.data

import com.evtalio.app.settings.SecureStore
import com.evtalio.app.testing.AppTestEnv
import com.evtalio.core.model.Lead
import com.evtalio.core.outreach.OutreachDraft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Queueing e-mails: preview, queue, edit a pitch, cancel, and queue the same leads again. */
@RunWith(RobolectricTestRunner::class)
class OutreachRepositoryTest {
    private val context = AppTestEnv.start()
    private val db = AppDatabase.get(context)
    private val outreach = OutreachRepository(context)
    private val leads = (1..3).map { Lead(sourceId = "node/$it", name = "Clinic $it", niche = "dentist", city = "Lahore", email = "c$it@clinic.example") }

    @Test
    fun queuePreviewCancelAndRequeue() = runBlocking {
        SecureStore(context).saveOutreach(OutreachSettings(smtpHost = "smtp.example", smtpFromEmail = "me@shop.example", aiTailored = true, offer = "Websites"))
        db.leads().upsertAll(leads.map(LeadEntity::from))

        val preview = outreach.preview(3, seed = 1L)
        assertEquals(3, preview.days.sumOf { it.count })
        assertEquals(3, outreach.queue(leads, seed = 1L))
        val rows = db.outreach().scheduled()
        // The earliest due e-mail comes first, and is what the send loop waits for.
        assertEquals(rows.map { it.scheduledAt }.sorted(), rows.map { it.scheduledAt })
        assertEquals(rows.minOf { it.scheduledAt }, outreach.nextDueAt())
        assertTrue(rows.all { it.aiTailor && it.body.contains("Clinic") })
        assertEquals(0, outreach.queue(leads))

        // A saved pitch is sent as written: no AI rewrite at send time.
        val edited = OutreachDraft("Hello\nthere", "My own words\n")
        assertEquals(SaveDraftResult.UPDATED, outreach.saveDraft(leads[0], edited))
        val row = db.outreach().byLead("node/1")!!
        assertEquals("Hello there" to "My own words", row.subject to row.body)
        assertFalse(row.aiTailor)

        assertEquals(3, outreach.cancelScheduled())
        assertEquals(null, outreach.nextDueAt())
        // Cancelled leads can be queued again, as one batch.
        assertEquals(3, outreach.queue(leads, seed = 2L))
        assertEquals(3, db.outreach().scheduled().size)
        assertEquals(SaveDraftResult.UPDATED, outreach.saveDraft(leads[1], edited))
    }
}
