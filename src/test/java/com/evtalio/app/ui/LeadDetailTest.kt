/*
 * Drives the lead detail screen through MainActivity on one lead that is seeded before launch.
 * Each test checks what the screen shows, the intents its contact links start, or what its status,
 * delete and Do Not Contact actions leave in Room and, in server mode, in the lead server's state
 * file. The order-0 rule starts the test environment, saves standalone mode and upserts the lead
 * before the order-1 Compose rule launches the activity, so the first load already finds it. Every
 * test goes through openLead, which selects the Leads tab, scrolls the lazy list until the row
 * exists and waits for the detail's Do Not Contact button.
 */
package com.evtalio.app.ui

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.evtalio.app.MainActivity
import com.evtalio.app.data.AppDatabase
import com.evtalio.app.data.LeadEntity
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.testing.AppTestEnv
import com.evtalio.core.model.Lead
import com.evtalio.core.model.WebsiteStatus
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Lead detail, opened from the Leads list: fields, contact intents, status, delete, Do Not Contact, back. */
@RunWith(RobolectricTestRunner::class)
class LeadDetailTest {
    private val name = "Gulberg Dental Studio"
    private lateinit var store: SecureStore

    @get:Rule(order = 0)
    val env = object : ExternalResource() {
        override fun before() = runBlocking {
            val context = AppTestEnv.start()
            store = SecureStore(context)
            store.saveMode("standalone")
            AppDatabase.get(context).leads().upsertAll(listOf(LeadEntity.from(Lead(
                sourceId = "osm:node/77", name = name, niche = "dentist", city = "Lahore", area = "Gulberg",
                address = "12 Main Boulevard", phone = "+92 (42) 111-2222", phoneSource = "osm",
                otherPhones = listOf("0300 7654321"), email = "Info@Gulberg.example", emailSource = "website",
                website = "gulberg-dental.example", websiteStatus = WebsiteStatus.LISTED,
                instagram = "https://instagram.com/gulbergdental", origin = "merged", foundVia = "brave",
            ))))
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val db get() = AppDatabase.get(rule.activity)
    /**
     * Reads the seeded lead back by its source id; the result is null once the lead has been
     * deleted.
     */
    private fun lead() = runBlocking { db.leads().bySourceId("osm:node/77") }

    /**
     * Undoes the server mode that the Do Not Contact test saves to the store.
     */
    @After
    fun standalone() { runBlocking { store.saveMode("standalone") } }

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The scroll call throws when no node has the text, and runCatching turns that into false, so
     * this works as a presence check for rows that are not yet composed.
     */
    private fun listShows(text: String) = runCatching {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    }.isSuccess

    private fun openLead() {
        rule.onNode(hasText("Leads") and isSelectable()).performClick()
        rule.waitUntil(5_000) { listShows(name) }
        rule.onNodeWithText(name).performClick()
        waitFor("Do Not Contact")
    }

    /**
     * Takes the first clickable node whose text contains the given text. Substring matching lets a
     * prefix such as "Website: gulberg" reach a label that goes on after it.
     */
    private fun tap(text: String) =
        rule.onAllNodes(hasText(text, substring = true) and hasClickAction())[0].performScrollTo().performClick()

    /**
     * Pops the next intent the activity started, so each call after a tap reads the intent that
     * tap produced.
     */
    private fun started(): Intent = shadowOf(rule.activity).nextStartedActivity

    @Test
    fun showsEveryFieldOpensContactAppsAndGoesBack() {
        openLead()
        listOf(
            "Category: ", "dentist", "Gulberg", "12 Main Boulevard", "Map + Web", "brave", "+92 (42) 111-2222",
            "From osm", "0300 7654321", "Info@Gulberg.example", "From website", "Website: listed",
        ).forEach { rule.onNodeWithText(it).assertExists() }

        tap("WhatsApp")
        // The link keeps only the phone's digits: "+92 (42) 111-2222" becomes 92421112222.
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://wa.me/92421112222", it.dataString) }
        tap("E-mail")
        started().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:Info@Gulberg.example", it.dataString) }
        tap("Website: gulberg")
        // The stored website has no scheme, and the started intent carries it with https added in
        // front.
        assertEquals("https://gulberg-dental.example", started().dataString)
        tap("Instagram: ")
        assertEquals("https://instagram.com/gulbergdental", started().dataString)

        rule.onNodeWithText("Back").performClick()
        // Back has returned to the Leads list once its contact filter label is visible.
        waitFor("Only with contact")
    }

    @Test
    fun statusChipSavesTheStatusAndReloads() {
        openLead()
        tap("Contacted")
        // The chip label "Contacted" is saved as the lowercase status value. The next wait checks
        // that the chip shows as selected after the reload.
        rule.waitUntil(5_000) { lead()?.status == "contacted" }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Contacted") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deleteAfterConfirmGoesBackAndTheLeadLeavesTheList() {
        openLead()
        tap("Delete")
        rule.onNodeWithText("Delete lead?").assertExists()
        // Matching only a node inside a dialog clicks the confirm button, not the Delete button on
        // the screen behind it.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Only with contact")
        rule.waitUntil(5_000) { lead() == null }
        // listShows is false only once the row cannot be scrolled to at all.
        assertTrue(!listShows(name))
    }

    @Test
    fun doNotContactListsEveryPhoneAndEmailHereAndOnTheLeadServer() {
        // Saved before the lead is opened, so the Do Not Contact action runs in server mode.
        runBlocking {
            store.saveServerUrl("https://leads.example")
            store.saveSecret(SecureStore.SecretKind.SERVER_TOKEN, "lead-server-token-0001")
            store.saveMode("server")
        }
        openLead()
        tap("Do Not Contact")
        waitFor("Added to Do Not Contact")
        val values = listOf("+92 (42) 111-2222", "0300 7654321", "info@gulberg.example")
        assertEquals(values.sorted(), runBlocking { db.dnc().allValues() }.sorted())
        // Reads the lead server's state from a path relative to the working directory and looks
        // for each value as a JSON field in its text.
        val server = File("stubs/run/leadserver-state.json").readText()
        values.forEach { assertTrue(it, server.contains("\"value\": \"$it\"")) }
    }
}
