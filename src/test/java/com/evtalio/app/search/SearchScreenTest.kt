/*
 * UI tests drive MainActivity's Search tab end to end on Robolectric: filling the form, starting a
 * run and watching progress stream in. They also cover stopping from the screen and from the
 * ongoing notification, server mode, failure text, and options kept across activity recreation.
 * WorkManager's test initialiser runs SearchWorker, and the tests read its state and KEY_FOUND
 * output through the SearchWorker.UNIQUE work name. The ExternalResource at order 0 must run
 * before the activity rule at order 1, so that the keystore, database singleton, notification
 * permission, WorkManager and stored options are all set before MainActivity starts.
 */
package com.evtalio.app.search

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.foreground.SystemForegroundService
import androidx.work.testing.WorkManagerTestInitHelper
import com.evtalio.app.MainActivity
import com.evtalio.app.data.AppDatabase
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.testing.FakeAndroidKeyStore
import com.evtalio.app.work.SearchWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Search tab's jobs through MainActivity: WorkManager's test driver runs SearchWorker on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so each use builds a new SecureStore over the application context.
     */
    private val store get() = SecureStore(app)

    @get:Rule(order = 0)
    val work = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            // Clearing the private static instance field by reflection makes AppDatabase.get build
            // a new database for this test instead of reusing the one from the previous test.
            AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            // Granting POST_NOTIFICATIONS lets notifications be posted, so the tests can read them
            // from the shadow NotificationManager.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            WorkManagerTestInitHelper.initializeTestWorkManager(app)
            // The DataStore outlives a test: the kept options start from known values.
            runBlocking {
                store.saveMode("standalone")
                store.saveLastCountry("")
                store.saveLastLimit(100)
                store.saveLastSources(setOf("osm"))
                store.setExcludeSeen(true)
                // Both switches start on, so the options test that turns them off checks a real
                // change.
                store.setRequireContact(true)
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Waits until at least one node matches; a timeout fails the test.
     */
    private fun waitFor(m: SemanticsMatcher, ms: Long = 10_000) =
        rule.waitUntil(ms) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    /** Scrolls the Search list until [text] shows (lazy items are composed only in view). */
    private fun scrollTo(text: String, ms: Long = 60_000) = rule.waitUntil(ms) {
        // performScrollToNode throws while no item matches yet, so runCatching turns each attempt
        // into a boolean and the wait retries until it succeeds or ms runs out.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }
    /** The option switches, in screen order: hide already-seen leads, only leads with contact. */
    private fun switch(i: Int) = rule.onAllNodes(isToggleable() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[i]
    /**
     * !isSelectable() leaves out selectable nodes that also read Search, so only the button
     * matches.
     */
    private fun searchButton() = rule.onNode(hasText("Search") and hasClickAction() and !isSelectable())
    /**
     * Returns the first WorkInfo under SearchWorker.UNIQUE, or null before any run is enqueued;
     * get() blocks on the future.
     */
    private fun workInfo(): WorkInfo? = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SearchWorker.UNIQUE).get().firstOrNull()

    /** Niche, country from the sheet's search, and a city from the Photon suggestions. */
    private fun fillForm(city: String = "Lahore") {
        field("Business Category").performTextInput("dentist")
        rule.onNodeWithText("Select a country").performClick()
        field("Search country").performTextInput("pakis")
        // !hasSetTextAction() picks the clickable list row rather than an editable field.
        rule.onNode(hasText("Pakistan") and hasClickAction() and !hasSetTextAction()).performClick()
        field("Target City").performTextInput(city)
        // Suggestions read as the city followed by a comma, so this match finds a suggestion and
        // never the typed field.
        waitFor(hasText("$city, ", substring = true))
        rule.onNodeWithText("$city, ", substring = true).performClick()
    }

    private fun startRun() {
        searchButton().performScrollTo().performClick()
        // The Stop button appearing is the sign that the run has started.
        waitFor(hasText("Stop") and hasClickAction())
    }

    @Test
    fun standaloneSearchStreamsLeadsNotifiesAndOpensOne() {
        fillForm()
        rule.onNodeWithText("Map data").performScrollTo().performClick()
        startRun()
        // The keyboard's Search during the run reconnects instead of starting a second search.
        field("Target City").performImeAction()
        waitFor(hasText("A search is already running - reconnected to it."))
        scrollTo("Step ")
        scrollTo("Found for you")
        // Waits up to 60 s for SearchWorker to succeed, then takes the count it reported so the
        // summary line can be checked against it; the count is -1 if absent.
        rule.waitUntil(60_000) { workInfo()?.state == WorkInfo.State.SUCCEEDED }
        val found = workInfo()!!.outputData.getInt(SearchWorker.KEY_FOUND, -1)
        scrollTo("Found $found lead")
        rule.onNodeWithText("Map: ", substring = true).assertExists()
        val saved = runBlocking { AppDatabase.get(app).leads().observeAll().first() }
        assertTrue(saved.any { it.name == "Lahore Dental Care" })
        // The completion notification's title is read from the shadow NotificationManager's posted
        // notifications.
        val done = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
        assertTrue(done.toString(), done.any { it.startsWith("Search Complete · ") })

        scrollTo("Lahore Dental Care")
        rule.onNodeWithText("Lahore Dental Care").performClick()
        // The Do Not Contact text appearing is the sign that the lead's detail opened.
        waitFor(hasText("Do Not Contact"))
    }

    /** The system's part for the ongoing notification: its Stop action, sent to WorkManager's service. */
    private fun stopFromNotification() {
        var ongoing: Notification? = null
        rule.waitUntil(10_000) {
            // Drains every started service intent and keeps the Notification from the last one
            // that carries a KEY_NOTIFICATION extra.
            generateSequence { shadowOf(app).nextStartedService }
                .mapNotNull { it.getParcelableExtra("KEY_NOTIFICATION", Notification::class.java) }
                .forEach { ongoing = it }
            ongoing != null
        }
        val stop = ongoing!!.actions.first { it.title == "Stop" }.actionIntent
        // The Stop action's PendingIntent is unwrapped to its saved Intent and delivered to a
        // newly built SystemForegroundService.
        Robolectric.buildService(SystemForegroundService::class.java, shadowOf(stop).savedIntent).create().startCommand(0, 1)
    }

    @Test
    fun stopFromScreenAndNotificationKeepsLeads() {
        fillForm()
        startRun()
        scrollTo("Found for you")
        rule.onNode(hasText("Stop") and hasClickAction()).performScrollTo().performClick()
        scrollTo("Search stopped. The leads found so far are kept.", 10_000)
        // Stopping cancels the unique work, yet the leads already saved remain.
        assertEquals(WorkInfo.State.CANCELLED, workInfo()!!.state)
        assertTrue(runBlocking { AppDatabase.get(app).leads().observeAll().first() }.isNotEmpty())

        // Counting drains the service intents queued by the first run, so stopFromNotification
        // sees only the second run's notification.
        generateSequence { shadowOf(app).nextStartedService }.count()
        startRun()
        stopFromNotification()
        rule.waitUntil(10_000) { workInfo()?.state == WorkInfo.State.CANCELLED }
        // Only the prefix is matched, since this stop can show other text after it.
        scrollTo("Search stopped.", 10_000)
    }

    @Test
    fun serverModeSearchesOnTheLeadServer() {
        runBlocking {
            store.saveMode("server")
            store.saveServerUrl("https://leads.example")
            // The URL and token are written together with the mode, before the activity reads
            // them.
            store.saveSecret(SecureStore.SecretKind.SERVER_TOKEN, "lead-server-token-0001")
        }
        // The Server label appearing shows the screen has picked up the mode before the form is
        // filled.
        waitFor(hasText("Server"))
        fillForm()
        startRun()
        rule.waitUntil(30_000) { workInfo()?.state == WorkInfo.State.SUCCEEDED }
        scrollTo("Found ${workInfo()!!.outputData.getInt(SearchWorker.KEY_FOUND, -1)} lead")
        val saved = runBlocking { AppDatabase.get(app).leads().observeAll().first() }
        // This lead name is expected only from the lead server, which shows the search went there.
        assertTrue(saved.any { it.name == "Dr. Amna Orthodontics" })
        // The mode is set back because the DataStore keeps it for later tests.
        runBlocking { store.saveMode("standalone") }
    }

    @Test
    fun failedSearchShowsReadableLineAndDetail() {
        // The test expects no area for Murree, so the worker fails and its error reaches the
        // screen.
        fillForm("Murree")
        startRun()
        scrollTo("Nominatim found no area for 'Murree' in PK. Check the city and state spelling.")
        rule.onNodeWithText("Show details").performScrollTo().performClick()
        // Show details reveals the exception class and message behind the short line.
        waitFor(hasText("IllegalStateException: Nominatim found no area", substring = true))
    }

    @Test
    fun optionsAreKeptBetweenRunsAndWebIssueLeadsToSettings() {
        rule.onNodeWithText("Select a country").performClick()
        field("Search country").performTextInput("pakis")
        rule.onNode(hasText("Pakistan") and hasClickAction() and !hasSetTextAction()).performClick()
        rule.onNodeWithText("State / Province (optional)").performClick()
        rule.onNode(hasText("Punjab") and hasClickAction()).performClick()
        // Web turns on a source that has no provider connected, which brings up the warning
        // checked below.
        rule.onNodeWithText("Web").performScrollTo().performClick()
        // The chip row lays out with empty bounds under Robolectric: its click goes by semantics.
        rule.onNodeWithText("25").performSemanticsAction(SemanticsActions.OnClick)
        switch(0).performScrollTo().performClick()
        switch(1).performScrollTo().performClick()
        waitFor(hasText("No search provider connected", substring = true))
        // Waits until the kept options reach the store, so the recreated activity reads them.
        rule.waitUntil(5_000) { runBlocking { store.lastLimit() == 25 && !store.requireContact.first() } }

        // Recreating the activity rebuilds the screen from the store; each assertion after it
        // checks one kept option.
        rule.activityRule.scenario.recreate()
        waitFor(hasText("Pakistan (PK)"))
        rule.onNode(hasText("25") and isSelected()).assertExists()
        switch(0).assertIsOff()
        switch(1).assertIsOff()
        rule.onNodeWithText("No search provider connected", substring = true).assertExists()
        // The first Open settings link leads to the provider settings page.
        rule.onAllNodesWithText("Open settings")[0].performClick()
        waitFor(hasText("Search & Data Providers"))
    }
}
