/*
 * Builds the notifications for background discovery work and posts or clears its completion
 * message. foregroundInfo wraps the silent ongoing notification, whose Stop action cancels the
 * given WorkManager work, while done posts a result that is dismissed on tap; both open
 * MainActivity when tapped. ongoing and done each call ensureChannels first, so callers need no
 * separate setup call.
 */
package com.evtalio.app.work

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import com.evtalio.app.MainActivity
import com.evtalio.app.R
import java.util.UUID

/**
 * System notifications for the background-only discovery work:
 *  - an ongoing, silent "search in progress" notification that also backs the
 *    foreground service;
 *  - a completion notification shown when a search — or an automated monitor — finishes.
 */
object SearchNotifications {

    const val CHANNEL_PROGRESS = "search_progress"
    const val CHANNEL_DONE = "search_done"

    /**
     * Every foregroundInfo call reuses ID_ONGOING, so each progress update replaces the previous
     * foreground notification instead of adding another one.
     */
    const val ID_ONGOING = 4101
    const val ID_DONE = 4102
    const val ID_MONITOR_BASE = 4200

    fun ensureChannels(context: Context) {
        // Creating a channel whose id already exists leaves it in place and only updates its name
        // and description, so calling this before every post is harmless.
        val nm = context.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_PROGRESS,
                "Search in progress",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shows while EvtaLio is discovering prospects in the background"
                setShowBadge(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_DONE,
                "Search results",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = "Tells you when a search or an automated monitor has finished" },
        )
    }

    private fun openApp(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 plus FLAG_UPDATE_CURRENT returns the same PendingIntent on each call, and
        // apps targeting Android 12+ must set a mutability flag. CLEAR_TOP with SINGLE_TOP brings
        // an existing MainActivity forward rather than stacking a second one.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** The ongoing notification that backs the foreground service. */
    fun ongoing(
        context: Context,
        workId: UUID,
        found: Int,
        scanned: Int,
        fraction: Float?,
        stepText: String?,
    ): Notification {
        ensureChannels(context)
        // The same id is reposted on every update, so onlyAlertOnce and silent keep each refresh
        // from alerting. The Stop action's intent cancels the work request with workId.
        val builder = NotificationCompat.Builder(context, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_stat_radar)
            .setContentTitle(SearchNotificationText.ongoingTitle(found, scanned, fraction))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(openApp(context))
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Stop",
                WorkManager.getInstance(context).createCancelPendingIntent(workId),
            )
        if (!stepText.isNullOrBlank()) builder.setContentText(stepText)
        if (fraction != null) {
            // The bar's maximum is 100, so percent's result is read on a 0–100 scale. A null
            // fraction shows an indeterminate bar instead.
            builder.setProgress(100, SearchNotificationText.percent(fraction), false)
        } else {
            builder.setProgress(0, 0, true) // indeterminate
        }
        return builder.build()
    }

    /** Foreground-service descriptor for the discovery worker. */
    fun foregroundInfo(
        context: Context,
        workId: UUID,
        found: Int,
        scanned: Int,
        fraction: Float?,
        stepText: String?,
    ): ForegroundInfo {
        val notification = ongoing(context, workId, found, scanned, fraction, stepText)
        // The ForegroundInfo form that takes a service type needs Android 10 (Q), so older
        // versions use the form without a type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(ID_ONGOING, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(ID_ONGOING, notification)
        }
    }

    private fun canNotify(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, and earlier versions
        // need no grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** One-shot completion message. [id] lets a monitor keep its own slot. */
    fun done(context: Context, text: String, detail: String? = null, id: Int = ID_DONE) {
        // Without the permission the message is dropped silently, and the caller gets no error.
        if (!canNotify(context)) return
        ensureChannels(context)
        val builder = NotificationCompat.Builder(context, CHANNEL_DONE)
            .setSmallIcon(R.drawable.ic_stat_radar)
            .setContentTitle(text)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
        if (!detail.isNullOrBlank()) builder.setContentText(detail)
        // Posting an id that is already shown replaces that notification, so the default id keeps
        // a single completion message.
        context.getSystemService(NotificationManager::class.java)!!.notify(id, builder.build())
    }

    /** Clear the completion message. */
    fun clearDone(context: Context) {
        // Only the default slot is cleared, and messages posted under another id stay.
        context.getSystemService(NotificationManager::class.java)!!.cancel(ID_DONE)
    }
}
