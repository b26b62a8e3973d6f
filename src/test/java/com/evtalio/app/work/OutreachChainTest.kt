/*
 * Checks the send loop's chaining across two unique work names, A and B. Each is enqueued with an
 * initial delay that ends at the earliest scheduled row's time. Two leads are queued and A's wait
 * is checked. The first row is then made due and A is released, so its run sends that row and
 * enqueues B for the one row left. OutreachScheduler.restart then cancels the pending B and starts
 * a fresh chain in A.
 */
package com.evtalio.app.work

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evtalio.app.data.AppDatabase
import com.evtalio.app.data.LeadEntity
import com.evtalio.app.data.OutreachRepository
import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.settings.SecureStore.SecretKind
import com.evtalio.app.testing.AppTestEnv
import com.evtalio.core.model.Lead
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The send loop: each run waits for the earliest due row, hands over to the other slot, and restarts on demand. */
@RunWith(RobolectricTestRunner::class)
class OutreachChainTest {
    private val context = AppTestEnv.start()
    private val db = AppDatabase.get(context)
    private val wm = WorkManager.getInstance(context)

    private fun slot(name: String) = wm.getWorkInfosForUniqueWork(name).get()

    /**
     * The scheduled time is computed a few milliseconds apart from the row's scheduledAt, so the
     * check allows up to 2 s either way and prints both values on failure.
     */
    private fun assertWaitsFor(work: WorkInfo, atMs: Long) =
        assertTrue("${work.nextScheduleTimeMillis} vs $atMs", Math.abs(work.nextScheduleTimeMillis - atMs) < 2_000)

    @Test
    fun slotsAlternateAndEachWaitsForTheEarliestRow() = runBlocking {
        val store = SecureStore(context)
        // A window of 00:00 to 23:59 keeps the time of day from holding a send back. The Resend
        // provider gets its from address and key.
        store.saveOutreach(OutreachSettings(windowStart = "00:00", windowEnd = "23:59", provider = OutreachSettings.PROVIDER_RESEND, resendFromEmail = "outreach@sender.example"))
        store.saveSecret(SecretKind.RESEND_KEY, "re_test_key_0001")
        // A random suffix makes each lead's address unique to this run.
        val leads = (1..2).map { Lead(sourceId = "node/$it", name = "Clinic $it", niche = "dentist", city = "Lahore", email = "c$it-${UUID.randomUUID()}@clinic.example") }
        db.leads().upsertAll(leads.map(LeadEntity::from))
        assertEquals(2, OutreachRepository(context).queue(leads))

        val first = slot(OutreachScheduler.NAME_A).single()
        assertWaitsFor(first, db.outreach().scheduled().first().scheduledAt)
        // Moving the earliest row's time to now makes it due as soon as A runs.
        db.outreach().setSlot(db.outreach().scheduled().first().id, System.currentTimeMillis())
        WorkManagerTestInitHelper.getTestDriver(context)!!.run {
            setAllConstraintsMet(first.id)
            setInitialDelayMet(first.id)
        }
        // A's run enqueues B only after it finishes, so the loop polls until B exists or 30 s
        // pass.
        val next = withTimeout(30_000) {
            while (slot(OutreachScheduler.NAME_B).isEmpty()) delay(100)
            slot(OutreachScheduler.NAME_B).single()
        }
        // One of the two rows has been sent. B must wait for the other row's time, not for a fixed
        // interval.
        assertEquals(1, db.outreach().scheduled().size)
        assertWaitsFor(next, db.outreach().scheduled().single().scheduledAt)

        // Saving the settings restarts the loop: the pending slot B goes, a fresh chain starts in A.
        OutreachScheduler.restart(context)
        assertEquals(WorkInfo.State.CANCELLED, slot(OutreachScheduler.NAME_B).single().state)
        assertEquals(WorkInfo.State.ENQUEUED, slot(OutreachScheduler.NAME_A).single().state)
    }
}
