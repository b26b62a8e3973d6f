/*
 * Launches MainActivity under Robolectric and walks the bottom bar. After each click it checks for
 * a text found on that tab's screen, and at the end it returns to Search. WorkManager is
 * initialized by the lower-order rule, so it exists before the activity rule starts the activity.
 */
package com.evtalio.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts on Search; the bottom bar opens Leads, Campaigns and Settings. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Robolectric runs no manifest providers: WorkManager is started the test way, before the activity. */
    @get:Rule(order = 0)
    val work = object : ExternalResource() {
        override fun before() = WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
    }

    /**
     * Order 1 runs this rule after the WorkManager rule.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Requiring isSelectable picks the bar item, so a heading or button with the same text is not
     * matched.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable())

    private fun shows(text: String) {
        // The new screen may not be composed yet right after a click, so this polls for up to 5 s
        // before asserting. onNodeWithText then fails if more than one node carries the text.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).assertIsDisplayed()
    }

    @Test
    fun startsOnSearchAndBottomBarOpensEachTab() {
        shows("Find leads")
        tab("Leads").performClick()
        shows("Only with contact")
        tab("Campaigns").performClick()
        shows("New monitor")
        tab("Settings").performClick()
        shows("General")
        tab("Search").performClick()
        shows("Find leads")
    }
}
