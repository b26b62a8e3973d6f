/*
 * UI tests of MainActivity's Campaigns tab cover two kinds of monitor. Device monitors are kept in
 * SecureStore and scheduled as daily WorkManager work; server schedules are kept on the lead
 * server through RemoteApi. The order-0 rule resets the environment and saves one monitor with no
 * work enqueued, plus a matching gym lead. It also deletes every server schedule before the
 * activity rule at order 1 starts MainActivity. Tests find work by
 * MonitorSchedule.uniqueWorkName(id) and check screen actions against what MonitorRepository or
 * server.listSchedules return. After each test the store goes back to standalone mode with an
 * empty monitor list, since the DataStore persists.
 */
package com.evtalio.app.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evtalio.app.MainActivity
import com.evtalio.app.data.AppDatabase
import com.evtalio.app.data.LeadEntity
import com.evtalio.app.data.LocalMonitor
import com.evtalio.app.data.MonitorCodec
import com.evtalio.app.data.MonitorRepository
import com.evtalio.app.data.MonitorSchedule
import com.evtalio.app.data.RemoteApi
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.testing.AppTestEnv
import com.evtalio.core.model.Lead
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Campaigns: device monitors (saved one lined up with work at start; form; card switches; delete) and server schedules. */
@RunWith(RobolectricTestRunner::class)
class CampaignsTest {
    /**
     * This is set in the order-0 rule, so it is ready before MainActivity or any test uses it.
     */
    private lateinit var store: SecureStore
    private val token = "lead-server-token-0001"
    /**
     * A direct client with the correct token clears, inspects and verifies server schedules
     * outside the UI.
     */
    private val server = RemoteApi("https://leads.example", token)

    @get:Rule(order = 0)
    val env = object : ExternalResource() {
        override fun before() = runBlocking {
            val context = AppTestEnv.start()
            store = SecureStore(context)
            store.saveMode("standalone")
            // A monitor saved with no work behind it (as by an older version), run 2 h ago.
            store.writeLocalMonitors(MonitorCodec.encode(listOf(LocalMonitor(
                id = 1, niche = "gym", city = "Lahore", state = "Punjab", country = "Pakistan", countryCode = "PK",
                timeOfDay = "06:15", sources = "osm,web", lastRunAt = System.currentTimeMillis() - 7_300_000, lastNew = 2,
            ))))
            // The test expects the card to count this lead, showing 1 by Leads captured, even
            // though its niche and city differ in case from the monitor's.
            AppDatabase.get(context).leads().upsertAll(listOf(LeadEntity.from(
                Lead(sourceId = "osm:g1", name = "Iron Fitness Gym", niche = "Gym", city = "lahore"),
            )))
            // Removes schedules left on the server by earlier tests, so each server test starts
            // from an empty list.
            server.listSchedules().forEach { server.deleteSchedule(it.id) }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so each use builds a repository over the current activity.
     */
    private val monitors get() = MonitorRepository(rule.activity)

    @After
    fun standalone() { runBlocking { store.saveMode("standalone"); store.writeLocalMonitors("[]") } }

    private fun serverMode(withToken: String) = runBlocking {
        store.saveServerUrl("https://leads.example")
        store.saveSecret(SecureStore.SecretKind.SERVER_TOKEN, withToken)
        // The URL and token are saved before the mode switches, so server mode never starts
        // without them.
        store.saveMode("server")
    }

    private fun work(id: Long): WorkInfo? =
        WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork(MonitorSchedule.uniqueWorkName(id)).get().firstOrNull()

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    private fun createButton() = rule.onNode(hasText("Create Monitor") and hasClickAction())

    /**
     * .let { } turns the interaction into Unit to match the declared return type.
     */
    private fun openCampaigns(): Unit = rule.onNode(hasText("Campaigns") and isSelectable()).performClick().let { }

    /** The New monitor form: category, country picker, city, time; not pressed yet. */
    private fun fillForm(niche: String, city: String, time: String) {
        rule.onNodeWithText("New monitor").performClick()
        field("Business Category").performTextInput(niche)
        rule.onNodeWithText("Select a country").performScrollTo().performClick()
        field("Search country").performTextInput("Pakistan")
        rule.onNode(hasText("Pakistan") and hasClickAction() and !hasSetTextAction()).performClick()
        field("Target City").performScrollTo().performTextInput(city)
        // performTextReplacement replaces the field's existing time instead of appending to it.
        field("Run daily at (HH:mm)").performScrollTo().performTextReplacement(time)
    }

    private fun deleteCard() {
        rule.onNode(hasContentDescription("Delete")).performScrollTo().performClick()
        rule.onNodeWithText("Delete monitor?").assertExists()
        // Restricting the match to a node inside a dialog picks the confirm button rather than
        // other Delete nodes.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitFor("No monitors yet")
    }

    @Test
    fun savedMonitorIsScheduledAtStartAndItsCardPausesAutoQueuesAndDeletes() {
        // The work appearing shows the app enqueues it at start for a monitor that was saved
        // without it.
        rule.waitUntil(10_000) { work(1)?.state == WorkInfo.State.ENQUEUED }
        openCampaigns()
        waitFor("Daily · 06:15")
        listOf("gym", "On this phone", "Active", "Map + Web", "Last run 2 h ago · 2 new", "1", "Leads captured")
            .forEach { rule.onNodeWithText(it).assertExists() }

        // The card's first switch pauses the monitor: its stored enabled flag turns false and its
        // work is cancelled.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        waitFor("Paused")
        assertEquals(false, runBlocking { monitors.get(1) }!!.enabled)
        assertEquals(WorkInfo.State.CANCELLED, work(1)!!.state)

        // The card's second switch turns on autoQueueEmails, and the test waits for the stored
        // monitor to reflect it.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.waitUntil(5_000) { runBlocking { monitors.get(1) }!!.autoQueueEmails }

        deleteCard()
        assertEquals(emptyList<LocalMonitor>(), runBlocking { monitors.all() })
    }

    @Test
    fun newMonitorFormResolvesTheCityAndSchedulesDailyWork() {
        openCampaigns()
        // 7:30 lacks a leading zero, so the form shows a format hint and keeps Create Monitor
        // disabled until 07:30 is entered.
        fillForm("dentist", "Lahore", "7:30")
        waitFor("Use 24-hour format")
        createButton().performScrollTo().assertIsNotEnabled()
        field("Run daily at (HH:mm)").performTextReplacement("07:30")
        // The picker's place suggestion (Photon stand-in) fills the state and marks the match.
        val suggestion = hasText("Lahore,", substring = true) and hasClickAction() and !hasSetTextAction()
        rule.waitUntil(10_000) { rule.onAllNodes(suggestion).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(suggestion)[0].performScrollTo().performClick()
        waitFor("Matched: ")
        // The form's auto-queue switch is the first switch on the screen.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        createButton().performScrollTo().assertIsEnabled().performClick()

        waitFor("Daily · 07:30")
        // The form closes once the monitor is created.
        rule.onNodeWithText("Business Category").assertDoesNotExist()
        val m = runBlocking { monitors.all() }.single { it.niche == "dentist" }
        // The fields are compared as one list, so a failure shows all of them; sources is osm
        // alone.
        assertEquals(listOf("Lahore", "PK", "07:30", "osm", "true"), listOf(m.city, m.countryCode, m.timeOfDay, m.sources, "${m.autoQueueEmails}"))
        assertTrue(m.areaId != null)
        val w = work(m.id)!!
        assertEquals(WorkInfo.State.ENQUEUED, w.state)
        // A daily monitor is periodic work that repeats every 24 hours.
        assertEquals(TimeUnit.HOURS.toMillis(24), w.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun serverModeListsCreatesPausesAndDeletesTheLeadServersSchedules() {
        serverMode(token)
        openCampaigns()
        waitFor("No monitors yet")
        rule.onNodeWithText("Server").assertExists()
        fillForm("bakery", "Karachi", "08:45")
        createButton().performScrollTo().performClick()
        waitFor("Daily · 08:45")
        // single() fails unless exactly one schedule exists, which the order-0 clean-up makes
        // possible.
        val s = server.listSchedules().single()
        assertEquals(listOf("bakery", "Karachi", "08:45", "osm", "true"), listOf(s.niche, s.city, s.timeOfDay, s.sources, "${s.enabled}"))

        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        waitFor("Paused")
        assertEquals(false, server.listSchedules().single().enabled)

        deleteCard()
        assertEquals(0, server.listSchedules().size)
    }

    @Test
    fun serverErrorsShowTheServerErrorBanner() {
        // A wrong token makes the server calls fail, so both the list load and the create attempt
        // show their error text.
        serverMode("wrong-token")
        openCampaigns()
        waitFor("Server error")
        rule.onNodeWithText("Couldn't load monitors from the server", substring = true).assertExists()
        fillForm("bakery", "Karachi", "08:45")
        createButton().performScrollTo().performClick()
        waitFor("The monitor couldn't be created. Try again.")
    }
}
