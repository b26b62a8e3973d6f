/*
 * Tests the crash handler that the application installs, and CrashActivity. The first test calls
 * the default uncaught-exception handler directly. A SecurityManager turns the process exit into a
 * NoExit throw, and the test then checks the stored report, the pending flag, the recorded kill
 * and the activity that was started. The other tests write a report into the store first and then
 * build an activity, so Robolectric shadows can check routing at launch and the Copy, Share and
 * Restart buttons.
 */
package com.evtalio.app.crash

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.evtalio.app.MainActivity
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/** Crash capture by the handler EvtaLioApp installs, and the crash screen's actions. */
@RunWith(RobolectricTestRunner::class)
class CrashTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the store for app again from CrashHandler.store.
     */
    private val store get() = CrashHandler.store(app)

    /** The handler ends the process after starting the crash screen; here the exit is refused. */
    private class NoExit : SecurityException()

    @Test
    fun uncaughtErrorSavesRedactedReportAndOpensCrashScreen() {
        // The handler installed when the application started under Robolectric.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        val before = System.getSecurityManager()
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            // The empty override allows every other permission, so only the exit is refused.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) { throw NoExit() }
        })
        try {
            // The message holds a token value and an e-mail address, which the saved report must
            // mask.
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("login token=abcd1234efgh for ann@shop.example"))
            // Reached only if the handler returns without trying to exit.
            throw AssertionError("the handler did not end the process")
        } catch (e: NoExit) {
        } finally {
            // Restored in finally so the test leaves the previous SecurityManager in place.
            @Suppress("DEPRECATION")
            System.setSecurityManager(before)
        }
        val report = store.read()!!
        assertTrue(report, report.startsWith("EvtaLio crash report\nApp: 1.2.0 (21)"))
        // The token value becomes *** and the address becomes [email].
        assertTrue(report, "IllegalStateException: login token=*** for [email]" in report)
        assertTrue(store.pending)
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, started.component!!.className)
        // NEW_TASK with CLEAR_TASK starts the crash screen on its own, replacing the app's
        // existing activities.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
    }

    @Test
    fun pendingReportOpensCrashScreenAtLaunch() {
        store.write("EvtaLio crash report\nboom")
        // No rule in this class starts WorkManager, so it is initialized here before MainActivity
        // is built.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A pending report sends MainActivity straight to the crash screen.
        assertEquals(CrashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    private fun crashScreen(): CrashActivity {
        store.write("EvtaLio crash report\nboom")
        return Robolectric.buildActivity(CrashActivity::class.java).setup().get()
    }

    /**
     * Flattens the view tree depth first, with each parent ahead of its children.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun CrashActivity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * single fails if no button, or more than one, has this label.
     */
    private fun CrashActivity.press(label: String) = window.decorView.all().filterIsInstance<Button>().single { it.text == label }.performClick()

    @Test
    fun crashScreenShowsReportOnceAndCopiesIt() {
        val screen = crashScreen()
        assertTrue(screen.texts().containsAll(listOf("EvtaLio stopped unexpectedly", "EvtaLio crash report\nboom")))
        // Showing the report clears the pending flag, so the screen does not appear again at the
        // next launch.
        assertFalse(store.pending)
        screen.press("Copy error")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("EvtaLio crash report\nboom", clip.getItemAt(0).text.toString())
        // The copy is confirmed with a toast.
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareOffersTheReportAsPlainText() {
        val screen = crashScreen()
        screen.press("Share")
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share crash report", chooser.getStringExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        assertEquals("EvtaLio crash report\nboom", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun restartOpensMainActivityInAFreshTask() {
        val screen = crashScreen()
        screen.press("Restart")
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
        // Restart also finishes the crash screen.
        assertTrue(screen.isFinishing)
    }
}
