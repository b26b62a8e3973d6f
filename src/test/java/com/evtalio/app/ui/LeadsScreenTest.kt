package com.evtalio.app.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evtalio.app.MainActivity
import com.evtalio.app.data.AppDatabase
import com.evtalio.app.data.LeadEntity
import com.evtalio.app.data.LeadRepository
import com.evtalio.app.data.OutreachEntity
import com.evtalio.app.data.OutreachRepository
import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.settings.SecureStore.SecretKind
import com.evtalio.app.settings.ServerMode
import com.evtalio.app.testing.AppTestEnv
import com.evtalio.app.testing.ShadowPdfDocument
import com.evtalio.app.work.OutreachScheduler
import com.evtalio.core.model.Lead
import com.evtalio.core.model.LeadStatus
import com.evtalio.core.outreach.OutreachPlanner
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The Leads tab's jobs through MainActivity on saved leads. All loads are async: each step waits for what it expects. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LeadsScreenTest {
    private val ctx get() = rule.activity.applicationContext
    private val db get() = AppDatabase.get(ctx)

    private fun lead(n: Int, name: String, email: String?, city: String = "Lahore", niche: String = "dentist", phone: String? = null) =
        Lead(sourceId = "node/$n", name = name, niche = niche, city = city, phone = phone, email = email)
    private val smile = lead(1, "Smile Dental Clinic", "info@smiledental-lahore.example", phone = "+92 42 3571111")
    private val care = lead(2, "Lahore Dental Care", "care@lahoredental.example")
    private val gulberg = lead(3, "Gulberg Dental Studio", "hello@gulberg.example").copy(status = LeadStatus.CONTACTED)
    private val amna = lead(4, "Dr. Amna Orthodontics", null)
    private val model = lead(5, "Model Town Dental Surgery", "desk@modeltown.example")
    private val clifton = lead(6, "Clifton Dental Clinic", "front@clifton.example", "Karachi")
    private val grill = lead(7, "Sea Breeze Grill", null, "Karachi", "restaurant", "+92 21 5550000")
    private val account = OutreachSettings(
        smtpHost = "smtp.example", smtpPort = 465, smtpUser = "outreach@sender.example",
        smtpFromEmail = "outreach@sender.example", smtpFromName = "Sam", windowStart = "00:00", windowEnd = "23:59",
    )

    private val ai = account.copy(aiTailored = true, offer = "Websites that bring in patients")

    @get:Rule(order = 0)
    val env = object : ExternalResource() {
        override fun before() = runBlocking {
            val context = AppTestEnv.start()
            applied = Snapshot.registerApplyObserver(record)
            // FileProvider keeps its roots in a static cache: drop the earlier test's cache folder.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            SecureStore(context).run {
                saveMode(ServerMode.OFFLINE)
                setRequireContact(true)
                saveAiConfig("gemini", "https://generativelanguage.googleapis.com/v1beta", "gemini-2.5-flash")
                saveAiKey("gemini", "gemini-test-key-0001")
                saveOutreach(account)
                saveSecret(SecretKind.SMTP_PASSWORD, "smtp-pass-1234")
            }
            AppDatabase.get(context).leads().upsertAll(listOf(smile, care, gulberg, amna, model, clifton, grill).map(LeadEntity::from))
            LeadRepository(context).addLeadToDnc(model, "asked to stop")
        }

        override fun after() = applied.dispose()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val wait = 60_000L

    /** State changes applied since the last wait. */
    private val changes = ConcurrentLinkedQueue<Set<Any>>()
    private val record: (Set<Any>, Snapshot) -> Unit = { set, _ -> changes += set }
    private lateinit var applied: ObserverHandle
    private val applyObservers = Class.forName("androidx.compose.runtime.snapshots.SnapshotKt").getDeclaredField("applyObservers").apply { isAccessible = true }

    /**
     * Waits for [done]. The test rule runs effects unconfined, so loads write their state from Room's and DataStore's
     * threads, where a device writes on the main thread. Compose's snapshot manager then sends no apply notices after
     * the first test of the class (it stays bound to that test's main looper), and a change applied while a new window
     * or list item composes for the first time reaches the test's recomposer before it knows that composition and is
     * lost. Each wait sends the pending notices and hands the changes since the last wait to the apply observers again.
     */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(wait) {
        Snapshot.sendApplyNotifications()
        val observers = (applyObservers.get(null) as List<*>).filterIsInstance<(Set<Any>, Snapshot) -> Unit>() - record
        generateSequence { changes.poll() }.forEach { set -> observers.forEach { it(set, Snapshot.current) } }
        done()
    }

    private fun count(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    private fun shows(text: String, substring: Boolean = false) = waitFor { count(text, substring) > 0 }

    private fun inList(m: SemanticsMatcher) = runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(m) }.isSuccess

    private fun seen(text: String) = waitFor { inList(hasText(text)) }

    /** Waits until the one node [m] is there and enabled (scrolling the list to it) and brings it into view. */
    private fun ready(m: SemanticsMatcher) = rule.run {
        waitFor { inList(m); onAllNodes(m and isEnabled()).fetchSemanticsNodes().size == 1 }
        // Not every node sits in a scrolling parent (dialog buttons, tabs).
        onNode(m).also { runCatching { it.performScrollTo() } }
    }

    private fun click(text: String) = ready(hasText(text)).performClick()

    private fun tap(text: String, then: String) = click(text).also { shows(then) }

    /** Taps [button] and catches the snackbar [message]: frames are stepped by hand, so it can't pass unseen. */
    private fun snack(button: String, message: String, substring: Boolean = false) {
        val node = ready(hasText(button))
        rule.mainClock.autoAdvance = false
        try {
            node.performClick()
            waitFor { rule.mainClock.advanceTimeByFrame(); count(message, substring) > 0 }
        } finally {
            rule.mainClock.autoAdvance = true
        }
        // Gone again, so it covers nothing the next tap aims at.
        waitFor { count(message, substring) == 0 }
    }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun textOf(label: String): String = field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    private fun has(label: String, check: (String) -> Boolean) = waitFor { check(textOf(label)) }

    private fun openLeads() {
        // The start-up check finds the stand-in's newer release; its dialog is put off first.
        click("Later")
        ready(hasText("Leads") and isSelectable()).performClick()
        // The saved leads have loaded (one has no contact and is hidden).
        shows("All prospects (6)")
    }

    /** Searches for [lead] by name and waits until the list shows only that lead. */
    private fun search(lead: Lead) {
        // Lower case, so the field's own text doesn't count as the lead's row.
        field("Search leads").performTextReplacement(lead.name.lowercase())
        waitFor { count(lead.name) == 1 && count("All prospects (1)") == 1 }
    }

    private fun openPitch(lead: Lead) = search(lead).also { tap("Preview / Edit Pitch", "Pitch for ${lead.name}") }

    /** The file the share sheet [title] offers, read from the cache folder the FileProvider serves. */
    private fun shared(title: String, type: String): File {
        waitFor { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER to title, chooser.action to chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(type, send.type)
        return File(ctx.cacheDir, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment!!)
    }

    @Test
    fun listFiltersShowBadgesAndOpenTheLead() {
        openLeads()
        shows("1 hidden")
        val now = System.currentTimeMillis()
        val tomorrow = LocalDate.now().plusDays(1).atTime(10, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        fun row(lead: Lead, status: String, at: Long, error: String? = null) =
            OutreachEntity(leadSourceId = lead.sourceId, leadName = lead.name, toEmail = lead.email!!, status = status, scheduledAt = at, sentAt = now.takeIf { status == "sent" }, lastError = error)
        runBlocking {
            db.outreach().insertAll(listOf(row(smile, "sent", now), row(care, "failed", now, "550 mailbox unavailable"), row(clifton, "scheduled", tomorrow), row(gulberg, "scheduled", now - 60_000)))
        }
        // The phone loses its network: a due e-mail waits for it.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network!!) }
        listOf("Sent Today %tR".format(now), "550 mailbox unavailable", "Scheduled Tomorrow", "Around 10:30", "Waiting for network").forEach(::seen)

        // Each step's count differs from the one before, so each wait sees its own filter applied.
        ready(isToggleable() and hasAnySibling(hasText("Only with contact"))).performClick()
        shows("All prospects (7)")
        search(smile)
        // Saved leads that the text hides are "no match", not "no leads yet".
        field("Search leads").performTextReplacement("zzqx")
        shows("No leads match")
        field("Search leads").performTextReplacement("")
        shows("All prospects (7)")
        tap("Contacted", "All prospects (1)")
        tap("All", "All prospects (7)")
        tap("Karachi (2)", "Karachi · All niches (2)")
        click("Restaurant (1)")
        // The title and the city x niche chip.
        waitFor { count("Karachi · Restaurant (1)") == 2 }
        click(grill.name)
        shows("Call")
    }

    @Test
    fun csvExportSharesTheShownLeadsLessDoNotContact() {
        openLeads()
        // A folder where the file should go: the export fails and says so.
        File(ctx.cacheDir, "EvtaLio_All.csv").mkdirs()
        snack("Export CSV", "CSV export failed: ", substring = true)

        click("Lahore (5)")
        tap("Dentist (5)", "Lahore · Dentist (4)")
        click("Export CSV")
        val file = shared("Share CSV", "text/csv")
        assertEquals("EvtaLio_Lahore_Dentist.csv", file.name)
        val bytes = file.readBytes()
        assertEquals(listOf(0xEF, 0xBB, 0xBF), bytes.take(3).map { it.toInt() and 0xFF })
        val csv = String(bytes, Charsets.UTF_8)
        listOf(smile, care, gulberg).forEach { assertTrue(csv, csv.contains(it.name)) }
        // Not shown (no contact, other city) or on the do-not-contact list.
        listOf(amna, clifton, model).forEach { assertFalse(csv, csv.contains(it.name)) }
    }

    /** Robolectric has no PDF writer: a stand-in plays that device part. */
    @Test
    @Config(shadows = [ShadowPdfDocument::class])
    fun pdfReportSharesAllExportableLeads() {
        openLeads()
        val target = File(ctx.cacheDir, "evtalio-leads.pdf").apply { mkdirs() }
        snack("PDF report", "PDF export failed: ", substring = true)
        target.delete()
        click("PDF report")
        val pdf = shared("Share PDF report", "application/pdf").readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-"))
        // All saved leads, the one without contact details too, less the do-not-contact one.
        listOf(smile, amna, grill).forEach { assertTrue(it.name, pdf.contains(it.name)) }
        assertFalse(pdf.contains(model.name))
    }

    @Test
    fun queueSheetQueuesThePlanItShows() {
        runBlocking {
            // Today's 30 sends are made, so the new ones are planned from tomorrow.
            val now = System.currentTimeMillis()
            db.outreach().insertAll((1..30).map { OutreachEntity(leadSourceId = "node/9$it", leadName = "Earlier $it", toEmail = "e$it@earlier.example", status = "sent", scheduledAt = now, sentAt = now) })
        }
        openLeads()
        click("Lahore (5)")
        click("Select all")
        // Four ticked; the contacted one and the do-not-contact one can't be e-mailed.
        tap("Queue emails (4)", "Queue 2 emails")
        listOf("Sending from outreach@sender.example via SMTP.", "30 a day: about one email every 48 min between 00:00 and 23:59 (38-58 min apart, never under 5)").forEach { shows(it) }
        listOf("Sample email for ", "Quick idea for ", "Tomorrow: 2 emails (00:00-").forEach { shows(it, substring = true) }
        val shown = rule.onNodeWithText("Tomorrow: 2 emails", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        snack("Queue 2", "2 emails queued")
        val rows = runBlocking { db.outreach().scheduled() }
        assertEquals(listOf(shown), OutreachBadges.breakdownLines(OutreachPlanner.breakdown(rows.map { it.scheduledAt }, account.config()), System.currentTimeMillis()))
        assertEquals(setOf(smile.sourceId, care.sourceId), rows.map { it.leadSourceId }.toSet())
    }

    @Test
    fun queueSheetAsksForAnAccountFirst() {
        runBlocking { SecureStore(ctx).removeSecret(SecretKind.SMTP_PASSWORD) }
        openLeads()
        click("Select all")
        tap("Queue emails (6)", "Queue 3 emails")
        tap("Open Settings", "General")
    }

    @Test
    fun cancelScheduledLetsThoseLeadsBeQueuedAgain() {
        runBlocking { OutreachRepository(ctx).queue(listOf(smile, care)) }
        openLeads()
        snack("Cancel scheduled", "2 scheduled emails cancelled")
        seen("cancelled by user")
        click("Lahore (5)")
        click("Select all")
        // Both are eligible again.
        tap("Queue emails (4)", "Queue 2 emails")
        snack("Queue 2", "2 emails queued")
    }

    @Test
    fun pitchEditorLoadsTailorsAndChecksTheDraft() {
        runBlocking { SecureStore(ctx).saveOutreach(ai) }
        openLeads()
        openPitch(smile)
        shows("If you queue it without editing, the opening is rewritten with AI when it is sent.", substring = true)
        assertEquals("Quick idea for Smile Dental Clinic", textOf("Subject"))
        assertTrue(textOf("Body"), textOf("Body").startsWith("Hi Smile Dental Clinic team,"))

        click("Tailor with AI")
        has("Body") { it.contains("I came across Smile Dental Clinic.") }

        field("Body").performTextReplacement("Hello {{business_name}} team,\n\nA site that books {{visits}}.\n\nSam ")
        shows("Unknown placeholder: {{visits}}. They will be sent as written.")
        click("{{city}}")
        has("Body") { it.endsWith("Sam {{city}}") }
        tap("Reset to template", "Back to your template.")
        has("Body") { it.startsWith("Hi Smile Dental Clinic team,") }
        waitFor { count("Unknown placeholder", substring = true) == 0 }
    }

    @Test
    fun savedPitchOutcomesAndItIsSentAsWritten() {
        runBlocking {
            SecureStore(ctx).saveOutreach(ai)
            OutreachRepository(ctx).queue(listOf(smile, care))
        }
        openLeads()
        // A queued e-mail (tailored at send) gets the user's own words: those go out, untouched.
        openPitch(smile)
        shows("Queued. Your saved copy below is sent exactly as written.")
        val words = "Your clinic's site could take bookings at night.\n\nHappy to show you how."
        field("Body").performTextReplacement("Hi {{business_name}} team,\n\n$words")
        snack("Save changes", "Pitch saved. It will be sent as written.")
        val row = runBlocking { db.outreach().byLead(smile.sourceId)!!.also { db.outreach().setSlot(it.id, System.currentTimeMillis()) } }
        val start = System.currentTimeMillis() - 1_000
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(OutreachScheduler.NAME_A).get().single()
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.run { setAllConstraintsMet(work.id); setInitialDelayMet(work.id) }
        waitFor { runBlocking { db.outreach().get(row.id)!!.status } != "scheduled" }
        // This run's mails to the lead, decoded (the folder is shared by all test runs on the machine).
        val sent = File("stubs/run/mail").listFiles()!!.filter { it.lastModified() >= start && smile.email!! in it.readText() }.mapNotNull {
            runCatching { String(Base64.getMimeDecoder().decode(it.readText().split(Regex("\r?\n\r?\n"), 2)[1]), Charsets.UTF_8).replace("\r\n", "\n") }.getOrNull()
        }
        // The chip's placeholder is filled in; nothing else is rewritten (no AI opening).
        assertTrue(sent.toString(), "Hi Smile Dental Clinic team,\n\n$words" in sent)

        // Sent while the editor was open.
        openPitch(care)
        ready(hasText("Save changes"))
        runBlocking { db.outreach().markSent(db.outreach().byLead(care.sourceId)!!.id, System.currentTimeMillis()) }
        snack("Save changes", "That email was already sent")

        openPitch(clifton)
        snack("Save & Queue", "Pitch saved and email queued")

        openPitch(model)
        snack("Save & Queue", "This prospect can't be queued", substring = true)
    }
}
