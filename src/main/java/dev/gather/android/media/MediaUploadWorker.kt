/*
 * Uploads one stored media item in the background and reports how far it has got. doWork reads the
 * ids from the input data, loads the identity and the server entry, and opens the native store. It
 * then checks the stored upload record against those ids and skips items that are already
 * finished. Before any network work it moves itself into the foreground, then runs MediaUploader,
 * whose callback publishes progress and refreshes the notification. On error it saves a new state,
 * and it closes the native store on every path after opening it.
 */
package dev.gather.android.media

import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import dev.gather.android.platform.security.AndroidKeystoreSecureStore
import dev.gather.android.platform.security.IdentityStore
import dev.gather.android.session.PersistedContextStore
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Android background uploader for one pending media item. Runs as a foreground
 * service with a progress notification and reports progress through
 * [KEY_SENT], [KEY_TOTAL] and [KEY_PERCENT].
 *
 * Input data only carries the media id plus the server/activity ids needed to
 * open the engine.
 */
class MediaUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Progress keys hold sent and total as they are passed to the callback, and percent as an Int
     * clamped to 0..100.
     */
    companion object {
        const val KEY_MEDIA_ID = "media_id"
        const val KEY_SERVER_ID = "server_id"
        const val KEY_ACTIVITY_ID = "activity_id"
        const val KEY_SENT = "sent"
        const val KEY_TOTAL = "total"
        const val KEY_PERCENT = "percent"
    }

    override suspend fun doWork(): Result {
        // Missing input gives failure rather than retry, because a rerun would get the same input.
        val mediaId = inputData.getString(KEY_MEDIA_ID) ?: return Result.failure()
        val serverId = inputData.getString(KEY_SERVER_ID) ?: return Result.failure()
        val activityId = inputData.getString(KEY_ACTIVITY_ID) ?: return Result.failure()

        val secureStore = AndroidKeystoreSecureStore(applicationContext)
        val identityStore = IdentityStore(secureStore, applicationContext)
        val identity = identityStore.loadIdentity() ?: return Result.failure()
        val server = PersistedContextStore(applicationContext)
            .load().servers.firstOrNull { it.serverId == serverId }
            ?: return Result.failure()

        // This runs outside the try, so a store that failed to open is never closed.
        val nativeStore = runCatching { identityStore.openNativeStore() }.getOrElse {
            return Result.failure()
        }
        try {
            val mediaStore = MediaUploadStore(nativeStore)
            // A record that no longer exists ends as success, so WorkManager stops scheduling this
            // work.
            val upload = mediaStore.get(mediaId) ?: return Result.success() // already gone
            // The input ids must match the stored record; otherwise the work fails without
            // changing the record.
            if (upload.activityId != activityId || upload.serverId != serverId) {
                return Result.failure()
            }
            // Both finished states return success, so running the work again does not upload
            // twice.
            if (upload.state == "uploaded" || upload.state == "sent") {
                return Result.success()
            }

            val typeName = if (upload.kind == MediaKind.IMAGE) "照片" else "视频"
            val setForeground = runCatching {
                val info = MediaNotifications.foregroundNotification(
                    applicationContext,
                    "正在上传$typeName",
                    null,
                )
                setForeground(ForegroundInfo(MediaNotifications.FOREGROUND_NOTIFICATION_ID, info, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC))
            }
            // The failed state is saved with the exception message, or with fixed text when there
            // is none.
            if (setForeground.isFailure) {
                // Foreground service could not be started — mark the upload failed.
                val err = setForeground.exceptionOrNull()
                mediaStore.save(
                    upload.copy(
                        state = "failed",
                        lastError = err?.message ?: "无法启动后台上传",
                    ),
                )
                return Result.failure()
            }

            val client = MediaClient(server.endpoint, identity)
            val cache = MediaCache(applicationContext)
            val uploader = MediaUploader(mediaStore, cache)

            try {
                // For example, sent=512 and total=2048 give percent 25, while a total of 0 or less
                // gives 0.
                uploader.upload(upload, client) { sent, total ->
                    val percent = if (total <= 0) 0 else ((sent * 100) / total).toInt().coerceIn(0, 100)
                    setProgressAsync(
                        Data.Builder()
                            .put(KEY_SENT, sent)
                            .put(KEY_TOTAL, total)
                            .put(KEY_PERCENT, percent)
                            .build(),
                    )
                    // The foreground notification follows the upload's progress.
                    applicationContext.getSystemService(NotificationManager::class.java)?.notify(
                        MediaNotifications.FOREGROUND_NOTIFICATION_ID,
                        MediaNotifications.foregroundNotification(applicationContext, "正在上传$typeName", percent),
                    )
                }
                MediaNotifications.cancel(applicationContext)
                return Result.success()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is neither saved as an error nor turned into a
                // retry.
                throw error
            } catch (error: Throwable) {
                // Reload to see the persisted state; worker result depends on retryability.
                val refreshed = mediaStore.get(mediaId) ?: upload
                // IOException counts as retryable, and any unlisted error type counts as
                // permanent.
                val retryable = when (error) {
                    is MediaClientError -> error.isRetryable
                    is MediaUploadException -> error.retryable
                    is IOException -> true
                    else -> false
                }
                // A failure while saving is ignored, so the retry or failure result is still
                // returned.
                runCatching {
                    mediaStore.save(
                        refreshed.copy(
                            state = if (retryable) "uploading" else "failed",
                            lastError = error.message ?: "上传失败",
                        ),
                    )
                }
                MediaNotifications.cancel(applicationContext)
                // A retryable error keeps the state "uploading", so the next attempt does not stop
                // at the finished-state check.
                return if (retryable) Result.retry() else Result.failure()
            }
        } finally {
            nativeStore.close()
        }
    }
}
