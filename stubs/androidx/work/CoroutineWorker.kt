// Stand-in for androidx.work.CoroutineWorker, its ListenableWorker.Result, WorkerParameters and
// ForegroundInfo (androidx.work, Google's Maven only): the worker WorkManager constructs with
// (Context, WorkerParameters) and runs; setForeground posts the worker's notification through the
// NotificationManager, as the foreground service that WorkManager starts would.
package androidx.work

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class WorkerParameters internal constructor(val inputData: Data)

class ForegroundInfo(val notificationId: Int, val notification: Notification, val foregroundServiceType: Int)

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) {
    val applicationContext: Context = appContext
    val inputData: Data = params.inputData

    /** The last progress the worker published (WorkManager's WorkInfo progress). */
    @Volatile
    var progress: Data = Data(emptyMap())
        private set

    abstract suspend fun doWork(): Result

    suspend fun setForeground(foregroundInfo: ForegroundInfo) {
        applicationContext.getSystemService(NotificationManager::class.java)!!
            .notify(foregroundInfo.notificationId, foregroundInfo.notification)
    }

    fun setProgressAsync(data: Data) {
        progress = data
    }

    sealed class Result {
        object Success : Result()
        object Failure : Result()
        object Retry : Result()

        companion object {
            fun success(): Result = Success
            fun failure(): Result = Failure
            fun retry(): Result = Retry
        }
    }
}
