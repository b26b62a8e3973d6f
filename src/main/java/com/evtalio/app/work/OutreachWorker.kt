/*
 * Runs one outreach tick per execution and, when the tick reports a next time, enqueues the
 * following tick under the opposite unique-work name. The own slot is read from the request's
 * tags, defaulting to A.
 */
package com.evtalio.app.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evtalio.app.crash.CrashHandler
import com.evtalio.app.data.OutreachRepository
import java.util.concurrent.CancellationException

/**
 * One run = one outreach tick (see OutreachRepository.runTick), then queue the next
 * under the alternate slot so future hops are distinct works.
 */
class OutreachWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ownSlot = if (OutreachScheduler.NAME_B in tags) OutreachScheduler.NAME_B else OutreachScheduler.NAME_A
        val otherSlot = if (ownSlot == OutreachScheduler.NAME_A) OutreachScheduler.NAME_B else OutreachScheduler.NAME_A
        return try {
            val repo = OutreachRepository(applicationContext)
            val outcome = repo.runTick()
            // A null next time ends the chain; a past time gives a negative delay, which request()
            // clamps to zero.
            outcome.nextAtMs?.let { next ->
                OutreachScheduler.enqueue(applicationContext, otherSlot, next - System.currentTimeMillis())
            }
            Result.success()
        } catch (e: CancellationException) {
            // Rethrown so a stopped worker is not turned into a retry.
            throw e
        } catch (e: Throwable) {
            CrashHandler.note("outreach worker", e)
            Result.retry()
        }
    }
}
