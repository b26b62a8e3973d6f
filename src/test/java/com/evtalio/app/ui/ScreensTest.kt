/*
 * Checks three screens through MainActivity: the search screen's disabled Search button and its
 * error text, the lead list opening a seeded lead whose Call button starts a dial intent, and the
 * Settings tab's sections. The order-0 rule installs the fake Android key store, sets up
 * WorkManager for tests and upserts one lead before the order-1 Compose rule launches the
 * activity. Because of that order, the app's first load already finds the lead.
 */
package com.evtalio.app.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.evtalio.app.MainActivity
import com.evtalio.app.testing.FakeAndroidKeyStore
import com.evtalio.app.data.AppDatabase
import com.evtalio.app.data.LeadEntity
import com.evtalio.core.model.Lead
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screens' jobs, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule(order = 0)
    val work = object : ExternalResource() {
        override fun before() {
            // Both setups and the seed run before the order-1 rule launches the activity.
            FakeAndroidKeyStore.install()
            WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
            seed()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Tabs are selectable, which separates them from other nodes with the same label, such as the
     * clickable Search button.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable())

    private val db get() = AppDatabase.get(ApplicationProvider.getApplicationContext())

    /** One saved lead, in place before the app starts. */
    private fun seed() = runBlocking {
        db.leads().upsertAll(
            listOf(
                LeadEntity.from(
                    Lead(sourceId = "osm:1", name = "Smile Dental", niche = "dentist", city = "Lahore", phone = "+92 300 1234567"),
                ),
            ),
        )
    }

    private fun openLead() {
        tab("Leads").performClick()
        // The list is lazy: the row is composed once scrolled into view.
        rule.waitUntil(5_000) {
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Smile Dental")) }.isSuccess
        }
        rule.onNodeWithText("Smile Dental").performClick()
        // The detail has loaded once its Call button exists.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Call").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun searchNeedsNicheAndLocationAndMapsErrorTokens() {
        rule.onNodeWithText("Hide already-seen leads").assertExists()
        // The clickable, non-selectable match is the Search button, not the Search tab. It starts
        // disabled while niche and location are empty.
        rule.onNode(hasText("Search") and hasClickAction() and !isSelectable()).assertIsNotEnabled()
        // The known token is mapped to a readable message, while an unrecognised text, as in the
        // next case, comes back unchanged.
        assertEquals("No internet connection. Check the network and try again.", searchErrorText("no_internet"))
        assertEquals("HTTP 500 from server", searchErrorText("HTTP 500 from server"))
    }

    @Test
    fun leadListOpensDetailAndCallDials() {
        openLead()
        rule.onNodeWithText("Call").performScrollTo().performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        // The dial URI keeps the phone exactly as stored, spaces included.
        assertEquals("tel:+92 300 1234567", started.data.toString())
    }

    @Test
    fun settingsShowsProvidersAndUpdates() {
        tab("Settings").performClick()
        rule.onNodeWithText("Search & Data Providers").assertExists()
        rule.onNodeWithText("Check for updates").performScrollTo().assertExists()
    }
}
