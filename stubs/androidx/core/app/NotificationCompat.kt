// Stand-in for androidx.core.app.NotificationCompat (androidx.core, Google's Maven only): the Builder
// members the app calls, building a real android.app.Notification through Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

class NotificationCompat private constructor() {
    class Builder(context: Context, channelId: String) {
        /**
         * Notification.Builder with a channel id needs API 26. androidx's builder also runs on
         * older Android, where it drops the channel.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setProgress(max: Int, progress: Int, indeterminate: Boolean) =
            apply { builder.setProgress(max, progress, indeterminate) }

        fun build(): Notification = builder.build()
    }
}
