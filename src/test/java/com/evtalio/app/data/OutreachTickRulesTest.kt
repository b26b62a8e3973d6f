/*
 * Tests that OutreachRepository's send tick checks each queued row against the do-not-contact list
 * and the lead's status at send time. It also checks that a row added through queue gets composed
 * text built from the offer, while a draft saved with saveDraft goes out word for word. Each test
 * stores Resend settings with an all-day window, upserts its leads and queues rows. It then drives
 * one row at a time through tickFor, which pushes every other scheduled row an hour out so a
 * single runTick handles only the target. Sent mail is read back from files under stubs/run/mail
 * and matched by its To: header.
 */
package com.evtalio.app.data

import com.evtalio.app.settings.SecureStore
import com.evtalio.app.settings.SecureStore.SecretKind
import com.evtalio.app.testing.AppTestEnv
import com.evtalio.core.model.Lead
import com.evtalio.core.model.LeadStatus
import com.evtalio.core.outreach.OutreachDraft
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** At send time each row re-checks its prospect, and only flagged rows are AI-tailored (Resend and AI stand-ins). */
@RunWith(RobolectricTestRunner::class)
class OutreachTickRulesTest {
    /**
     * AppTestEnv.start must run before SecureStore and the database are built: it installs
     * FakeAndroidKeyStore and clears the AppDatabase singleton, so this test gets its own
     * database.
     */
    private val context = AppTestEnv.start()
    private val store = SecureStore(context)
    private val db = AppDatabase.get(context)
    private val outreach = OutreachRepository(context)
    /**
     * A short random tag keeps each run's e-mail addresses distinct, so mailsTo does not match
     * mail files left in the folder by earlier runs.
     */
    private val run = UUID.randomUUID().toString().take(8)

    private fun lead(n: Int) = Lead(sourceId = "node/$n", name = "Clinic $n", niche = "dentist", city = "Lahore", email = "c$n-$run@clinic.example")

    /**
     * Reads every file in the mail folder and keeps those whose text holds this lead's To: header;
     * the !! fails the test if the folder cannot be listed.
     */
    private fun mailsTo(lead: Lead) = File("stubs/run/mail").listFiles()!!.map { it.readText() }.filter { "To: ${lead.email}" in it }

    private suspend fun setUp(vararg leads: Lead, settings: OutreachSettings = OutreachSettings()) {
        // The window is forced to cover the whole day, so runTick never holds a row back for time
        // of day; copy keeps the caller's other fields such as aiTailored and offer.
        store.saveOutreach(settings.copy(windowStart = "00:00", windowEnd = "23:59", provider = OutreachSettings.PROVIDER_RESEND, resendFromEmail = "outreach@sender.example"))
        store.saveSecret(SecretKind.RESEND_KEY, "re_test_key_0001")
        db.leads().upsertAll(leads.map(LeadEntity::from))
    }

    /** Makes [lead]'s row the one due now (the others wait an hour) and runs one tick. */
    private suspend fun tickFor(lead: Lead): OutreachEntity {
        val id = db.outreach().byLead(lead.sourceId)!!.id
        val now = System.currentTimeMillis()
        // Every scheduled row gets a new slot: the target gets now and the rest get now plus
        // 3,600,000 ms (one hour), so only the target is due when runTick looks.
        db.outreach().scheduled().forEach { db.outreach().setSlot(it.id, if (it.id == id) now else now + 3_600_000) }
        outreach.runTick()
        // Re-reads the row after the tick, so the caller sees the status and lastError that the
        // tick wrote.
        return db.outreach().get(id)!!
    }

    @Test
    fun eachSendRechecksDoNotContactAndStatus() = runBlocking {
        val (blocked, contacted) = lead(1) to lead(2)
        setUp(blocked, contacted)
        // Both leads are new, so queue reports 2 rows.
        assertEquals(2, outreach.queue(listOf(blocked, contacted)))
        // The blocks are added only after queueing, so both rows exist and only the send-time
        // checks can stop them.
        db.dnc().insert(DncEntity(value = blocked.email!!))
        db.leads().update(db.leads().bySourceId(contacted.sourceId)!!.copy(status = LeadStatus.CONTACTED.wire()))

        assertEquals("failed" to "The prospect is on the do-not-contact list", tickFor(blocked).let { it.status to it.lastError })
        assertEquals("failed" to "The prospect was already contacted", tickFor(contacted).let { it.status to it.lastError })
        assertTrue(mailsTo(blocked).isEmpty() && mailsTo(contacted).isEmpty())
        // A do-not-contact failure leaves the lead's own status at NEW.
        assertEquals(LeadStatus.NEW.wire(), db.leads().bySourceId(blocked.sourceId)!!.status)
    }

    @Test
    fun onlyFlaggedRowsAreTailoredWithTheOffer() = runBlocking {
        val (composed, written) = lead(3) to lead(4)
        setUp(composed, written, settings = OutreachSettings(aiTailored = true, offer = "Websites for clinics"))
        // The AI key is stored after setUp and before either row is added.
        store.saveAiKey("gemini", "gemini-test-key-0001")
        assertEquals(1, outreach.queue(listOf(composed)))
        // queue is called for lead 3 only, while lead 4 gets a hand-written subject and body
        // through saveDraft.
        assertEquals(SaveDraftResult.QUEUED, outreach.saveDraft(written, OutreachDraft("A note for Clinic 4", "Hi Clinic 4 team,\n\nMy own words.")))

        val first = tickFor(composed)
        assertEquals("sent", first.status)
        // The first went out an hour ago, so the spacing does not hold the second back.
        db.outreach().markSent(first.id, first.sentAt!! - 3_600_000)
        assertEquals("sent", tickFor(written).status)

        // The composed mail names the niche, the city and the clinic from lead 3.
        assertTrue(mailsTo(composed).single().contains("While looking at dentist businesses in Lahore, I came across Clinic 3."))
        val frozen = mailsTo(written).single()
        // The saved draft goes out with its own subject and body; on failure, the whole mail text
        // is the assertion message.
        assertTrue(frozen, frozen.contains("Subject: A note for Clinic 4") && frozen.contains("My own words."))
        assertFalse(frozen.contains("While looking at"))
    }
}
