/*
 * Drives MainActivity through the Compose test rule to check the update flow: the offer dialog
 * shown at start-up, the check started from Settings, and the Update button's detour through
 * install permission before the installer opens. Rule order matters: env installs the fake Android
 * keystore and a test WorkManager before the compose rule launches the activity. shows and gone
 * poll the semantics tree for up to 15 seconds, and waitUntil throws on timeout, so each call acts
 * as an assertion.
 */
package com.evtalio.app.update

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.evtalio.app.MainActivity
import com.evtalio.app.testing.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The update check at start and from Settings, and the dialog's Update and Later, against updates.example. */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    /**
     * Order 0 runs before the compose rule's order 1. Without it, MainActivity would start before
     * the keystore and WorkManager it relies on were set up.
     */
    @get:Rule(order = 0)
    val env = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val offer = "Version 1.3.0 (build 22) is ready to install."

    private fun shows(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun openSettings() {
        // More than one node can carry the text "Settings". Also requiring isSelectable picks the
        // navigation item that opens the screen.
        rule.onNode(hasText("Settings") and isSelectable()).performClick()
        shows("Check for updates")
    }

    private fun checkFromSettings() {
        openSettings()
        // The button can sit below the visible part of the screen, so it is scrolled into view
        // before the click.
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
    }

    @Test
    fun startOffersTheUpdateAndLaterClosesIt() {
        shows(offer)
        rule.onNodeWithText("Later").performClick()
        gone(offer)
    }

    @Test
    fun updateAsksToAllowInstallsThenOpensTheInstaller() {
        shows(offer)
        val activity = rule.activity
        // While this app cannot request package installs, the first Update click shows a hint and
        // starts the system screen for this package's unknown-sources setting. nextStartedActivity
        // returns that intent.
        rule.onNodeWithText("Update").performClick()
        shows("Allow installs from this app in system settings, then tap Update again")
        val allow = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to Uri.parse("package:com.evtalio.app"), allow.action to allow.data)

        // Once the shadow package manager allows installs, the second click dismisses the dialog
        // and hands the downloaded APK to the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Update").performClick()
        gone(offer)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK reaches the installer as a FileProvider content URI under the updates path, with
        // the package-archive MIME type.
        assertEquals("content://com.evtalio.app.fileprovider/updates/evtalio-update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        openSettings()
        shows("Installer opened. Confirm to finish updating.")
    }

    @Test
    fun settingsCheckOffersTheUpdateOrReportsAFailure() {
        shows(offer)
        rule.onNodeWithText("Later").performClick()
        checkFromSettings()
        // A check from Settings both updates the status line and reopens the offer dialog.
        shows("Update 1.3.0 available")
        shows(offer)
        rule.onNodeWithText("Later").performClick()
        gone(offer)
        val sdk = Build.VERSION.SDK_INT
        // API 25 is below the 26 the update needs, so the next check fails and Settings shows the
        // reason. SDK_INT is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            // The Settings screen is still open, so the button is clicked directly.
            rule.onNodeWithText("Check for updates").performClick()
            shows("Update needs Android API 26+")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    @Config(shadows = [ShadowInstalledBuild22::class], instrumentedPackages = ["com.evtalio.app.update"])
    fun onTheLatestBuildStartIsQuietAndSettingsSaysUpToDate() {
        checkFromSettings()
        shows("App up to date (1.2.0)")
        shows("Already on latest version")
        assertEquals(0, rule.onAllNodesWithText("Update available").fetchSemanticsNodes().size)
    }
}
