/*
 * Exercises the Settings screen through MainActivity. It covers AI key save and test, server mode
 * syncing keys and refusing plain http, provider key save, test and removal, web settings, and the
 * SMTP and Resend outreach senders with form checks. The order-0 rule resets the persisted
 * settings to standalone mode with every secret removed and known web and outreach defaults,
 * before the order-1 Compose rule launches the activity. Tests then wait on texts the screen shows
 * and read saved values back from SecureStore. Sent test mails are found as files under
 * stubs/run/mail.
 */
package com.evtalio.app.ui

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.evtalio.app.MainActivity
import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.settings.SecureStore.SecretKind
import com.evtalio.app.testing.FakeAndroidKeyStore
import com.evtalio.app.update.UpdateChecker
import com.evtalio.core.websearch.ProviderId
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Settings screen's jobs, driven through MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val store get() = SecureStore(context)

    /** The DataStore outlives a test: each starts in standalone mode with no secrets, before the app loads them. */
    @get:Rule(order = 0)
    val work = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            WorkManagerTestInitHelper.initializeTestWorkManager(context)
            runBlocking {
                store.saveMode("standalone")
                store.saveAiConfig("gemini", "https://generativelanguage.googleapis.com/v1beta", "gemini-2.5-flash")
                // Clears every SecretKind, so no test inherits keys or passwords saved by an
                // earlier one.
                SecretKind.entries.forEach { store.removeSecret(it) }
                // Depth 4 and cap 0 are the starting values that webSettingsSave changes to 3 and
                // 150.
                store.saveWebConfig("", "", usePlaces = false, useFirecrawl = false, depth = 4, cap = 0)
                store.saveLastSources(setOf("osm"))
                // Gives the monthly usage line something to show; webSettingsSave waits for it
                // before changing anything.
                store.addUsage(mapOf(ProviderId.SERPER to 12))
                store.saveOutreach(OutreachSettings())
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for an exact count of nodes containing the text, for cases where several rows share
     * it, such as two saved keys ending in 0001.
     */
    private fun saved(text: String, rows: Int) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size == rows }

    private fun open() {
        rule.onNode(hasText("Settings") and isSelectable()).performClick()
        waitFor("General")
    }

    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)
    /**
     * The index picks among clickable nodes with the same label in screen order, so index 1 of
     * Save is the second Save button. Provider rows are reached by their ProviderId ordinal, which
     * relies on the rows appearing in enum order.
     */
    private fun button(label: String, i: Int = 0): SemanticsNodeInteraction =
        rule.onAllNodes(hasText(label) and hasClickAction())[i].performScrollTo()
    private fun click(label: String, i: Int = 0) = button(label, i).performClick()
    /** Chips in a horizontally scrolled row: clicked through their semantics action. */
    private fun chip(label: String) = button(label).performSemanticsAction(SemanticsActions.OnClick)

    /** The one new stand-in mail addressed to [to]. */
    private fun mailTo(to: String): String =
        File("stubs/run/mail").listFiles()!!.map { it.readText() }.single { to in it && "EvtaLio test email" in it }

    @Test
    fun aiDraftsSaveKeepsTheKeyAndTestsIt() {
        open()
        // The version line combines UpdateChecker's version name with its code in parentheses.
        waitFor("${UpdateChecker.currentVersionName()} (${UpdateChecker.currentVersionCode()})")
        button("Check for updates").assertIsEnabled()
        click("Test AI key")
        // Setup removed all secrets, so testing before saving reports that no key is stored.
        waitFor("No API key saved")
        type("AI key", "gemini-test-key-0001")
        click("Save")
        waitFor("Saved")
        // Blank field: the stored key is tested.
        type("AI key", "")
        click("Test AI key")
        waitFor("Key OK")
        type("AI key", "wrong-key")
        click("Test AI key")
        waitFor("Gemini HTTP 400", substring = true)
        // The earlier success message is replaced, not left beside the failure.
        rule.onNodeWithText("Key OK").assertDoesNotExist()
        // A blank key keeps the stored one.
        type("AI key", "")
        type("Model", "gemini-2.5-pro")
        click("Save")
        // Saving is asynchronous, so the stored model is polled until it changes. The key is then
        // checked to have survived the blank field.
        rule.waitUntil(10_000) { runBlocking { store.aiModel.first() } == "gemini-2.5-pro" }
        assertEquals("gemini-test-key-0001", runBlocking { store.readAiKey("gemini") })
    }

    @Test
    fun serverModeSyncsKeysThroughTheLeadServerAndRefusesPlainHttp() {
        open()
        click("Server")
        type("Server URL", "https://leads.example")
        type("Server token", "lead-server-token-0001")
        click("Save")
        waitFor("Saved (also synced to server)")
        type("Serper key", "serper-test-key-0001")
        click("Save key")
        waitFor("Saved on server ...0001")
        // In server mode the status reads "Saved on server" plus the key's last four characters.
        // The Test button for a provider is found by that provider's ordinal.
        click("Test", ProviderId.SERPER.ordinal)
        waitFor("Saved on server ...0001 - tested OK", substring = true)
        type("Brave Search key", "brave-wrong-9999")
        click("Save key", ProviderId.BRAVE.ordinal)
        waitFor("Saved on server ...9999")
        click("Test", ProviderId.BRAVE.ordinal)
        waitFor("Saved on server ...9999 - last test failed")
        click("Remove", 1)
        click("Remove")
        // Once both saved keys are removed, the count of Not set rows equals the number of
        // ProviderId entries.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Not set").fetchSemanticsNodes().size == ProviderId.entries.size }

        // The token field left blank keeps the stored token; plain http is refused.
        type("Server URL", "http://leads.example")
        click("Save")
        // The model settings are still saved locally even though the server side rejects the http
        // URL.
        waitFor("Saved locally; the server did not accept the model settings: Server URL must be HTTPS")
        // The token field was not typed into again, so the stored token is kept.
        assertEquals("lead-server-token-0001", runBlocking { store.readSecret(SecretKind.SERVER_TOKEN) })
        click("Save web settings")
        waitFor("Couldn't save provider settings: Server URL must be HTTPS")
    }

    @Test
    fun providerKeysSaveTestAndRemove() {
        open()
        type("Serper key", "serper-test-key-0001")
        click("Save key")
        waitFor("Saved - set as Active provider; Discover now searches Map + Web")
        // The first saved search key becomes the active provider and adds web to the last sources,
        // which setup left as osm only.
        assertEquals("serper" to setOf("osm", "web"), runBlocking { store.webActive.first() to store.lastSources() })
        click("Test", ProviderId.SERPER.ordinal)
        waitFor("Key OK")
        waitFor("Saved ...0001 - tested OK", substring = true)
        type("Tavily key", "tvly-wrong-9999")
        click("Save key", ProviderId.TAVILY.ordinal)
        waitFor("Saved")
        click("Test", ProviderId.TAVILY.ordinal)
        waitFor("Key rejected (401/403)")
        waitFor("Saved ...9999 - last test: Key rejected (401/403)")
        click("Remove", 1)
        waitFor("Removed")
        // hasSecret confirms that the removal reached storage, not just the status text.
        assertEquals(false, runBlocking { store.hasSecret(SecretKind.TAVILY_KEY) })
        // The map data holds places without a name; the Places key still tests OK.
        type("Google Places key", "places-test-key-0001")
        click("Save key", ProviderId.PLACES.ordinal)
        // Test is enabled once the key is saved (Serper's row already reads "Saved ...0001").
        saved("Saved ...0001", 2)
        click("Test", ProviderId.PLACES.ordinal)
        saved("Saved ...0001 - tested OK", 2)
    }

    @Test
    fun webSettingsSave() {
        open()
        waitFor("This month: serper", substring = true)
        click("Serper")
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick() // Use Firecrawl
        type("Depth", "3")
        type("Monthly cap (calls)", "150")
        click("Save web settings")
        // The wait ends once the cap reads 150. The other three saved values are then compared
        // together as strings.
        rule.waitUntil(10_000) { runBlocking { store.webMonthlyCap.first() } == 150 }
        assertEquals(listOf("serper", "3", "true"), runBlocking { listOf(store.webActive.first(), "${store.webDepth.first()}", "${store.useFirecrawl.first()}") })
    }

    @Test
    fun outreachSmtpSaveAndSendTest() {
        // The random from address lets mailTo find exactly this test's mail.
        val from = "sales-${UUID.randomUUID()}@sender.example"
        open()
        // Setup saved default OutreachSettings, which the summary shows as not set up, 30 a day,
        // from 09:00 to 18:00.
        waitFor("Not set up · 30/day · 09:00-18:00")
        type("SMTP host", "smtp.example")
        type("Port", "465")
        type("User name", "outreach@sender.example")
        type("Password", "smtp-pass-1234")
        type("From email", from)
        // The chip changes the daily count, which the summary shows as 60/day after the save.
        chip("60 Standard")
        // Index 1 is the outreach section's Save, the second Save button on the screen.
        click("Save", 1)
        waitFor("SMTP ready · 60/day · 09:00-18:00")
        // Saved again with the password field blank: the stored password stays.
        type("From name", "Sam")
        click("Save", 1)
        rule.waitUntil(10_000) { runBlocking { store.outreach.first().smtpFromName } == "Sam" }
        assertEquals("smtp-pass-1234", runBlocking { store.readSecret(SecretKind.SMTP_PASSWORD) })
        click("Send Test Email")
        waitFor("Test email sent to $from")
        // The sent mail carries the saved SMTP user in an X-Auth-User header.
        assertTrue(mailTo(from).contains("X-Auth-User: outreach@sender.example"))
        // The typed password is used in place of the stored one, so the wrong value makes the send
        // fail.
        type("Password", "smtp-pass-wrong")
        click("Send Test Email")
        waitFor("Test failed: ", substring = true)
    }

    @Test
    fun outreachResendTestAndRemoveKey() {
        val from = "team-${UUID.randomUUID()}@sender.example"
        open()
        click("Resend")
        type("Resend API key", "re_test_key_0001")
        type("From email", from)
        click("Save", 1)
        // The Remove saved key button appears once the Resend key is stored.
        waitFor("Remove saved key")
        click("Send Test Email")
        waitFor("Test email sent to $from")
        // Only checks that exactly one matching mail exists; single throws otherwise.
        mailTo(from)
        click("Remove saved key")
        waitFor("Removed")
        assertEquals(null, runBlocking { store.readSecret(SecretKind.RESEND_KEY) })
    }

    @Test
    fun outreachFormValidatesPortWindowAndTemplate() {
        open()
        // 70000 is above 65535, so the port error shows and Save becomes disabled.
        type("Port", "70000")
        waitFor("Enter a port from 1 to 65535")
        button("Save", 1).assertIsNotEnabled()
        type("Port", "587")
        // An end of 08:00 comes before the 09:00 start, so the window check fails and Send Test
        // Email is disabled.
        type("Until", "08:00")
        waitFor("Use 24-hour times like 09:00, with the end after the start.")
        button("Send Test Email").assertIsNotEnabled()
        type("Until", "18:00")
        type("From email", "not an address")
        button("Save", 1).assertIsNotEnabled()
        type("From email", "me@shop.example")
        button("Save", 1).assertIsEnabled()

        type("Subject", "Hi {{first_name}} ")
        waitFor("Unknown placeholder: {{first_name}}. They would be sent as written.")
        // Clicking the Subject field makes it the target of the placeholder chip. The wait then
        // finds {{city}} shown as Lahore after the typed text.
        rule.onNode(hasSetTextAction() and hasText("Subject")).performClick()
        chip("{{city}}")
        waitFor("Hi {{first_name}} Lahore", substring = true)
        click("Reset template to default")
        // Resetting restores the default subject, shown with a sample business name, and clears
        // the unknown placeholder warning.
        waitFor("Quick idea for Smile Dental")
        rule.onNodeWithText("Unknown placeholder", substring = true).assertDoesNotExist()

        click("AI-Tailored")
        // Setup removed every secret, so choosing AI-Tailored warns that the exact template will
        // be sent.
        waitFor("No AI key is saved. Add one in Settings > AI Drafts, otherwise the exact template is sent.")
    }
}
