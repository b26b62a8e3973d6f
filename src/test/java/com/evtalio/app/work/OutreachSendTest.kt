/*
 * Sends one queued e-mail end to end, once through SMTP and once through the Resend provider. Each
 * test stores its provider settings and secret, then calls sendOneAndFindMail. That helper queues
 * one lead, makes its row due, releases slot A through the test driver, and waits until the row
 * leaves "scheduled". It then checks the row was sent and the lead contacted, and returns the text
 * of the mail file in stubs/run/mail that names the recipient.
 */
package com.evtalio.app.work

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
import com.evtalio.core.model.LeadStatus
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A queued e-mail goes out when due: the outreach worker's tick sends it through the SMTP or Resend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OutreachSendTest {
    private val context = AppTestEnv.start()
    private val store = SecureStore(context)
    private val db = AppDatabase.get(context)

    private fun sendOneAndFindMail(): String = runBlocking {
        // A fresh address per call lets the search of the mail directory find exactly this message
        // among files from other runs.
        val to = "owner-${UUID.randomUUID()}@clinic.example"
        val lead = Lead(sourceId = "node/7", name = "Smile Clinic", niche = "dentist", city = "Lahore", email = to)
        db.leads().upsertAll(listOf(LeadEntity.from(lead)))
        assertEquals(1, OutreachRepository(context).queue(listOf(lead)))
        val row = db.outreach().byLead("node/7")!!
        // Setting the row's time to now makes it due when the worker runs.
        db.outreach().setSlot(row.id, System.currentTimeMillis())

        // The system's part: slot A's delay has passed and the network is up.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(OutreachScheduler.NAME_A).get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.run {
            setAllConstraintsMet(work.id)
            setInitialDelayMet(work.id)
        }
        val sent = withTimeout(30_000) {
            // Any status other than "scheduled" ends the loop, so a failed send reaches the next
            // assertion, which reports lastError.
            while (db.outreach().get(row.id)!!.status == "scheduled") delay(100)
            db.outreach().get(row.id)!!
        }
        assertEquals(null to "sent", sent.lastError to sent.status)
        // A successful send also moves the lead to the contacted status, compared in its wire
        // form.
        assertEquals(LeadStatus.CONTACTED.wire(), db.leads().bySourceId("node/7")!!.status)
        // single throws if no mail file, or more than one, contains the recipient, which fails the
        // test.
        File("stubs/run/mail").listFiles()!!.map { it.readText() }.single { to in it }
    }

    /**
     * A window from 00:00 to 23:59 covers every time of day, so the send is never held outside it.
     */
    private val window = OutreachSettings(windowStart = "00:00", windowEnd = "23:59", smtpFromName = "Sam")

    @Test
    fun tickSendsThroughSmtp() {
        runBlocking {
            store.saveOutreach(window.copy(smtpHost = "smtp.example", smtpPort = 465, smtpUser = "outreach@sender.example", smtpFromEmail = "outreach@sender.example"))
            store.saveSecret(SecretKind.SMTP_PASSWORD, "smtp-pass-1234")
        }
        val mail = sendOneAndFindMail()
        // The sent mail must contain the subject built from the lead's name, showing that the
        // template was filled before sending.
        assertTrue(mail, mail.contains("Quick idea for Smile Clinic"))
    }

    @Test
    fun tickSendsThroughResend() {
        runBlocking {
            store.saveOutreach(window.copy(provider = OutreachSettings.PROVIDER_RESEND, resendFromEmail = "outreach@sender.example"))
            store.saveSecret(SecretKind.RESEND_KEY, "re_test_key_0001")
        }
        val mail = sendOneAndFindMail()
        assertTrue(mail, mail.contains("Quick idea for Smile Clinic"))
    }
}
