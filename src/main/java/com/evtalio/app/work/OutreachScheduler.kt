package com.evtalio.app.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evtalio.app.data.OutreachRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/** Schedules the next outreach tick. Two unique works alternate slots (see OutreachWorker). */
object OutreachScheduler {

    const val NAME_A = "evtalio-outreach-a"
    const val NAME_B = "evtalio-outreach-b"

    fun request(name: String, delayMs: Long): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<OutreachWorker>()
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setInitialDelay(delayMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
            .addTag(name)
            .build()

    fun enqueue(context: Context, name: String, delayMs: Long) {
        WorkManager.getInstance(context)
            .enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request(name, delayMs))
    }

    private fun isActive(wm: WorkManager, name: String): Boolean =
        wm.getWorkInfosForUniqueWork(name).get().any {
            // Finished, failed or cancelled works do not count, so a slot can be reused once its
            // work is done.
            it.state == WorkInfo.State.ENQUEUED ||
                it.state == WorkInfo.State.RUNNING ||
                it.state == WorkInfo.State.BLOCKED
        }

    /**
     * Ensure a worker is scheduled for the next due queue item — but never start a second
     * chain while either slot is still enqueued, running or blocked.
     */
    suspend fun ensure(context: Context) {
        withContext(Dispatchers.IO) {
            // An empty queue schedules nothing.
            val nextDue = OutreachRepository(context).nextDueAt() ?: return@withContext
            val wm = WorkManager.getInstance(context)
            // Both slots are checked because a running A enqueues its successor under B.
            if (isActive(wm, NAME_A) || isActive(wm, NAME_B)) return@withContext
            // A fresh chain always starts in slot A.
            enqueue(context, NAME_A, nextDue - System.currentTimeMillis())
        }
    }

    /** Cancels anything pending in both slots and starts over. */
    suspend fun restart(context: Context) {
        val wm = WorkManager.getInstance(context)
        // Both slots are cancelled first, because ensure() only enqueues when neither is active.
        wm.cancelUniqueWork(NAME_A)
        wm.cancelUniqueWork(NAME_B)
        ensure(context)
    }
}
