/*
 * Builds the ongoing notification whose text reports media upload progress, and manages its
 * low-importance channel. foregroundNotification first ensures the channel exists, then attaches a
 * tap action that opens MainActivity and shows either an indeterminate bar or a 0–100 bar. cancel
 * removes the notification by the same id that serves as the PendingIntent request code.
 */
package dev.gather.android.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import dev.gather.android.MainActivity
import dev.gather.android.R

internal object MediaNotifications {
    const val CHANNEL_ID = "gather.media.upload"
    private const val CHANNEL_NAME = "媒体上传"
    const val FOREGROUND_NOTIFICATION_ID = 19781
    /**
     * cancel uses this id, so it removes whatever was posted under FOREGROUND_NOTIFICATION_ID.
     */
    private const val NOTIFICATION_ID = FOREGROUND_NOTIFICATION_ID

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val existing = manager.getNotificationChannel(CHANNEL_ID)
        // Returns early when the channel already exists, so repeated calls from
        // foregroundNotification do not create it again.
        if (existing != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "活动照片 / 视频上传进度"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    fun foregroundNotification(
        context: Context,
        title: String,
        progress: Int?,
        indeterminate: Boolean = progress == null,
    ): Notification {
        ensureChannel(context)
        val launch = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            Intent(context, MainActivity::class.java).apply {
                // Brings an existing MainActivity to the front instead of stacking a new instance.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // For example, progress 40 gives "正在上传 40%" and a bar at 40 of 100.
        val body = if (indeterminate) {
            "正在加密上传…"
        } else {
            "正在上传 $progress%"
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tab_activities)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(launch)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (indeterminate) {
            builder.setProgress(0, 0, true)
        } else {
            // The fallback 0 applies only when a caller passes indeterminate = false with a null
            // progress.
            builder.setProgress(100, progress ?: 0, false)
        }
        return builder.build()
    }

    fun cancel(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }
}
