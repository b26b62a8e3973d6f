/*
 * Follows one monitor through its life using the repository and the test WorkManager. Creating it
 * enqueues unique tagged work, and the test driver then releases that work's constraints and
 * initial delay. The test polls the database until the run records its time, then checks that
 * disabling cancels the work and drops the monitor from the active flow, enabling enqueues it
 * again, and deleting removes the row and cancels the work.
 */
package com.evtalio.app.work

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evtalio.app.data.MonitorRepository
import com.evtalio.app.data.MonitorSchedule
import com.evtalio.app.testing.AppTestEnv
import com.evtalio.core.geo.SearchLocation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A device monitor: created, run by WorkManager (test driver as the system, OSM stand-ins), toggled, deleted. */
@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    private val context = AppTestEnv.start()
    private val wm = WorkManager.getInstance(context)
    private val monitors = MonitorRepository(context)

    /**
     * Each monitor has its own unique work name built from its id. firstOrNull gives null if
     * nothing was ever enqueued under that name.
     */
    private fun work(id: Long): WorkInfo? =
        wm.getWorkInfosForUniqueWork(MonitorSchedule.uniqueWorkName(id)).get().firstOrNull()

    @Test
    fun monitorRunsOnScheduleThenTogglesAndDeletes() = runBlocking {
        val m = monitors.create("dentist", SearchLocation("Lahore", "Punjab", "Pakistan", "PK"), "07:30", setOf("osm"))
        val scheduled = work(m.id)!!
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        assertTrue(MonitorScheduler.TAG in scheduled.tags)
        assertEquals(listOf(m.id), monitors.active.first().map { it.id })

        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Marking the constraints and the initial delay as met lets WorkManager run the worker now
        // rather than at the next 07:30.
        driver.setAllConstraintsMet(scheduled.id)
        driver.setInitialDelayMet(scheduled.id)
        // The worker runs on WorkManager's executor, so the loop polls every 200 ms for up to 120
        // s. A lastRunAt of 0 means the run has not finished yet.
        val run = withTimeout(120_000) {
            while (monitors.get(m.id)!!.lastRunAt == 0L) delay(200)
            monitors.get(m.id)!!
        }
        assertEquals("", run.lastError)
        assertTrue(run.lastNew > 0)

        monitors.setEnabled(m.id, false)
        // Disabling cancels the unique work, not just a flag, and the active flow then lists no
        // monitors.
        assertEquals(WorkInfo.State.CANCELLED, work(m.id)!!.state)
        assertEquals(emptyList<Long>(), monitors.active.first().map { it.id })
        monitors.setEnabled(m.id, true)
        assertEquals(WorkInfo.State.ENQUEUED, work(m.id)!!.state)

        monitors.delete(m.id)
        assertEquals(null, monitors.get(m.id))
        // The row is gone, but WorkManager still reports the cancelled work under the monitor's
        // unique name.
        assertEquals(WorkInfo.State.CANCELLED, work(m.id)!!.state)
    }
}
