/*
 * Turns prepared media into stored upload records and schedules one worker per media id. Each
 * worker runs under a unique work name, so a repeat enqueue is ignored while that job still
 * exists. start saves the record before it schedules work. resume, retry and markFailed change the
 * record's state in the store, and enqueue skips records in state "uploaded" or "sent". cancel and
 * markSent both remove the store entry and delete the cached source file, and cancel also stops
 * the work.
 */
package dev.gather.android.media

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import dev.gather.core.CoreException
import dev.gather.core.mediaChunkPlan
import dev.gather.core.mediaNewKey
import java.util.concurrent.TimeUnit
import okio.ByteString.Companion.toByteString

/** Queues media uploads as unique WorkManager jobs, persisted through [MediaUploadStore]. */
class MediaUploadManager(
    private val context: Context,
    private val store: MediaUploadStore,
    private val cache: MediaCache,
) {
    /**
     * Records the prepared media as a new pending upload with a fresh key and enqueues its worker.
     * The ciphertext size is the end of the last chunk in the chunk plan.
     */
    @Throws(CoreException::class)
    fun start(
        serverId: String,
        activityId: String,
        prepared: PreparedMedia,
    ): PendingMediaUpload {
        // The ciphertext size is the last planned chunk's offset plus its length; if the plan has
        // no chunks, it is 0.
        val ciphertextSize = mediaChunkPlan(prepared.plaintextSize.toULong(), PendingMediaUpload.MEDIA_CHUNK_SIZE.toULong())
            .lastOrNull()
            ?.let { it.cipherOffset.toLong() + it.cipherLen.toLong() }
            ?: 0L
        // Each new record starts in state "uploading" with a freshly generated key, stored as
        // base64.
        val pending = PendingMediaUpload(
            mediaId = newMediaId(),
            serverId = serverId,
            activityId = activityId,
            kind = prepared.kind,
            mime = prepared.mime,
            plaintextSize = prepared.plaintextSize,
            ciphertextSize = ciphertextSize,
            chunkSize = PendingMediaUpload.MEDIA_CHUNK_SIZE,
            keyB64 = mediaNewKey().toByteString().base64(),
            sourceRelativePath = prepared.relativePath,
            createdAt = System.currentTimeMillis(),
            state = "uploading",
        )
        // Saving first means the record is in the store before any work is scheduled for it.
        store.save(pending)
        enqueue(pending)
        return pending
    }

    fun enqueue(pending: PendingMediaUpload) {
        // Finished records are never scheduled again, but any other state, including "failed",
        // gets a worker.
        if (pending.state == "uploaded" || pending.state == "sent") return
        // The worker's input holds only the three ids. It runs only with a network connection,
        // backs off exponentially from 30 seconds, and is tagged by activity.
        val request = OneTimeWorkRequestBuilder<MediaUploadWorker>()
            .setInputData(
                workDataOf(
                    "media_id" to pending.mediaId,
                    "server_id" to pending.serverId,
                    "activity_id" to pending.activityId,
                ),
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(TAG_ACTIVITY_PREFIX + pending.activityId)
            .build()
        // With KEEP, unfinished work under the same name stays in place, so enqueueing one media
        // id twice does not start a second upload.
        WorkManager.getInstance(context).enqueueUniqueWork(
            workName(pending.mediaId),
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    fun pending(activityId: String): List<PendingMediaUpload> = store.pending(activityId)

    /** Drops jobs whose source file is gone and not yet uploaded, and re-enqueues the rest still uploading. */
    fun resume(activityId: String): List<PendingMediaUpload> {
        val jobs = mutableListOf<PendingMediaUpload>()
        store.pending(activityId).forEach { job ->
            val source = cache.ensureSourceExists(job.sourceRelativePath)
            // A job whose source is missing and that is not yet uploaded loses its record and
            // cached file and is left out of the result. Uploaded jobs stay in the result even
            // without a source.
            if (source == null && !job.isUploaded) {
                store.delete(job.mediaId)
                cache.delete(cache.sourceFile(job.sourceRelativePath))
                return@forEach
            }
            // Only "uploading" jobs are re-enqueued; "failed" jobs are returned but wait for
            // retry.
            if (job.state == "uploading") {
                enqueue(job)
            }
            jobs += job
        }
        return jobs
    }

    fun cancel(mediaId: String) {
        // The work is cancelled even when no record exists; cleanup runs only if the record is
        // found.
        WorkManager.getInstance(context).cancelUniqueWork(workName(mediaId))
        store.get(mediaId)?.let {
            cache.delete(cache.sourceFile(it.sourceRelativePath))
            store.delete(mediaId)
        }
    }

    fun markSent(mediaId: String) {
        // An unknown id is a no-op.
        val pending = store.get(mediaId) ?: return
        store.delete(mediaId)
        cache.delete(cache.sourceFile(pending.sourceRelativePath))
    }

    fun markFailed(mediaId: String, message: String) {
        val pending = store.get(mediaId) ?: return
        // The record is kept with its error so that retry can reuse it.
        store.save(pending.copy(state = "failed", lastError = message))
    }

    fun retry(mediaId: String): PendingMediaUpload? {
        val pending = store.get(mediaId) ?: return null
        // An uploaded record is returned unchanged and is not re-enqueued.
        if (pending.isUploaded) return pending
        // The old error is cleared and the state is set back to "uploading" before the job is
        // scheduled again.
        val retrying = pending.copy(state = "uploading", lastError = "")
        store.save(retrying)
        enqueue(retrying)
        return retrying
    }

    /**
     * enqueue and cancel both use this name, so they address the same unique work.
     */
    fun workName(mediaId: String): String = "$WORK_PREFIX$mediaId"

    companion object {
        private const val TAG_ACTIVITY_PREFIX = "media-activity-"
        private const val WORK_PREFIX = "media-upload-"
    }
}
