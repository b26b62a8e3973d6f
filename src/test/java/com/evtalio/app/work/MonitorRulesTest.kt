/*
 * Runs MonitorWorker the way the system would start it, through TestListenableWorkerBuilder with a
 * monitor id in its input data and a chosen attempt count. It then inspects the monitor row, the
 * outreach table and posted notifications. The tests share one SecureStore, and after each one the
 * mode is set back to standalone and the local monitor list is cleared, so no test sees another's
 * monitors or mode. The last test checks MonitorSchedule's pure time rules without a worker.
 */
package com.evtalio.app.work

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.evtalio.app.data.AppDatabase
import com.evtalio.app.data.MonitorRepository
import com.evtalio.app.data.MonitorSchedule
import com.evtalio.app.data.OutreachSettings
import com.evtalio.app.settings.SecureStore
import com.evtalio.app.testing.AppTestEnv
import com.evtalio.core.geo.SearchLocation
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MonitorWorker's run as the system starts it (auto-queue, notification, skips, retries) and the daily-time rules. */
@RunWith(RobolectricTestRunner::class)
class MonitorRulesTest {
    private val context = AppTestEnv.start()
    private val store = SecureStore(context)
    private val monitors = MonitorRepository(context)
    private val lahore = SearchLocation("Lahore", "Punjab", "Pakistan", "PK")

    /**
     * doWork is called directly, skipping scheduling. The attempt count lets the retry test show
     * how the worker treats each attempt.
     */
    private fun run(id: Long, attempt: Int = 0): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<MonitorWorker>(context)
            .setInputData(workDataOf(MonitorScheduler.KEY_MONITOR_ID to id))
            .setRunAttemptCount(attempt)
            .build().doWork()
    }

    @After
    fun fresh() { runBlocking { store.saveMode("standalone"); store.writeLocalMonitors("[]") } }

    @Test
    fun runQueuesEmailsForNewLeadsAndPostsTheMonitorNotification() {
        // Notifications are only checked after POST_NOTIFICATIONS is granted to the app.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val m = runBlocking {
            // SMTP settings and a password are in store before the run, so queuing e-mails for new
            // leads has a configured sender.
            store.saveOutreach(OutreachSettings(smtpHost = "smtp.example", smtpPort = 465, smtpUser = "outreach@sender.example", smtpFromEmail = "outreach@sender.example"))
            store.saveSecret(SecureStore.SecretKind.SMTP_PASSWORD, "smtp-pass-1234")
            monitors.create("dentist", lahore, "07:30", setOf("osm"), autoQueueEmails = true)
        }
        assertEquals(ListenableWorker.Result.success(), run(m.id))

        val after = runBlocking { monitors.get(m.id)!! }
        assertTrue(after.lastNew > 0)
        val queued = runBlocking { AppDatabase.get(context).outreach().activeKeys() }
        assertTrue(queued.isNotEmpty())
        // The notification id is 4200 plus the monitor id, and its title carries the same lastNew
        // count that the run stored on the monitor row.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(4200 + m.id.toInt())
        assertEquals("Monitor · dentist in Lahore: ${after.lastNew} new prospects", posted.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun disabledMonitorAndServerModeDoNotRun() {
        val m = runBlocking { monitors.create("dentist", lahore, "07:30", setOf("osm")) }
        runBlocking { monitors.setEnabled(m.id, false) }
        // A disabled monitor returns success without doing anything.
        assertEquals(ListenableWorker.Result.success(), run(m.id))
        // The monitor is enabled again so that only server mode can stop the second run.
        runBlocking { monitors.setEnabled(m.id, true); store.saveMode("server") }
        assertEquals(ListenableWorker.Result.success(), run(m.id))
        runBlocking { store.saveMode("standalone") }
        // lastRunAt still 0 shows that neither of the two runs did any work.
        assertEquals(0L, runBlocking { monitors.get(m.id)!!.lastRunAt })
    }

    @Test
    fun failedRunIsRecordedAndRetriedAtMostTwice() {
        // Murree is only a point in OSM: geocoding finds no area, so the search fails.
        val m = runBlocking { monitors.create("dentist", SearchLocation("Murree", "Punjab", "Pakistan", "PK"), "07:30", setOf("osm")) }
        // Attempts 0 and 1 ask WorkManager to retry. At attempt 2 the worker returns success to
        // stop retrying, yet lastError still records the failure.
        assertEquals(ListenableWorker.Result.retry(), run(m.id, attempt = 0))
        assertEquals(ListenableWorker.Result.retry(), run(m.id, attempt = 1))
        assertEquals(ListenableWorker.Result.success(), run(m.id, attempt = 2))
        assertFalse(runBlocking { monitors.get(m.id)!!.lastError }.isBlank())
    }

    @Test
    fun dailyTimeIsValidatedAndTheFirstRunWaitsForItsNextOccurrence() {
        // A valid time is two-digit HH:mm from 00:00 to 23:59. "7:30" lacks the leading zero, and
        // "24:00" and "12:60" are out of range.
        assertEquals(listOf(true, true, false, false, false), listOf("07:30", "23:59", "7:30", "24:00", "12:60").map(MonitorSchedule::isValidTime))
        val nine = ZonedDateTime.of(2025, 3, 10, 9, 0, 0, 0, ZoneId.of("Asia/Karachi"))
        // From 09:00, 10:30 is later the same day, 90 minutes away. 07:00 has already passed, so
        // the wait is until tomorrow, 22 hours. 09:00 itself counts as the next day's run, a full
        // 24 hours rather than zero.
        assertEquals(Duration.ofMinutes(90), MonitorSchedule.delayUntilNext("10:30", nine))
        assertEquals(Duration.ofHours(22), MonitorSchedule.delayUntilNext("07:00", nine))
        assertEquals(Duration.ofHours(24), MonitorSchedule.delayUntilNext("09:00", nine))
    }
}
