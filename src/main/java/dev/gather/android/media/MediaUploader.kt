package dev.gather.android.media

import dev.gather.core.MediaChunk
import dev.gather.core.makeMediaRef
import dev.gather.core.mediaChunkPlan
import dev.gather.core.mediaEncryptChunk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.RandomAccessFile

/**
 * 可中断的媒体上传：按分片读取源文件、加密后追加上传；断点来自本地记录和服务端 HEAD.
 */
class MediaUploader(
    private val store: MediaUploadStore,
    private val cache: MediaCache,
) {
    /**
     * Runs on the IO dispatcher and returns the record marked "uploaded" with a media ref. Every
     * change of state is saved to the store before the next network step, so a later call can
     * resume from the stored uploadId and receivedOffset.
     */
    suspend fun upload(
        original: PendingMediaUpload,
        client: MediaGateway,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): PendingMediaUpload = withContext(Dispatchers.IO) {
        val source = cache.ensureSourceExists(original.sourceRelativePath)
            ?: throw MediaUploadException("媒体源文件已不存在")
        val key = original.key ?: throw MediaUploadException("媒体密钥丢失")
        val chunks = mediaChunkPlan(
            original.plaintextSize.toULong(),
            original.chunkSize.toULong(),
        )
        // The total ciphertext size is where the last planned chunk ends. For example, a last
        // chunk at cipher offset 2000 with length 500 gives 2500. An empty plan throws.
        val ciphertextSize = chunks.lastOrNull()?.let { (it.cipherOffset + it.cipherLen).toLong() }
            ?: throw MediaUploadException("媒体分片计划为空")
        // 100 MiB
        if (ciphertextSize > PendingMediaUpload.MEDIA_MAX_CIPHERTEXT) throw MediaUploadException("媒体超过 100 MiB 上限")
        var current = original.copy(
            ciphertextSize = ciphertextSize,
            state = "uploading",
            lastError = "",
        )
        // The "uploading" state and the cleared error are saved before any network call is made.
        store.save(current)
        if (current.uploadId.isNotBlank()) {
            current = resumeExisting(current, client, ciphertextSize, chunks)
        }
        // This only fires when no session id was stored. resumeExisting either keeps the id or
        // gets a new one through restart.
        if (current.uploadId.isBlank()) current = createSession(current, client, ciphertextSize)
        var offset = current.receivedOffset
        // This flag allows one restart per call. The chunk lookup below and the 409 handler share
        // it, so a second misaligned offset throws instead of looping.
        var repairedServerOffset = false
        while (offset < ciphertextSize) {
            // The loop can only continue from an offset that equals some chunk's cipherOffset. An
            // uploadOffset handed back by createSession may not meet this, which costs the single
            // restart.
            val chunk = chunks.firstOrNull { it.cipherOffset.toLong() == offset } ?: run {
                if (repairedServerOffset) throw MediaUploadException("服务端上传偏移无法对齐分片")
                current = restart(current, client, ciphertextSize)
                offset = 0
                repairedServerOffset = true
                continue
            }
            val plaintext = readChunk(source, chunk.plainOffset.toLong(), chunk.plainLen.toInt())
            val ciphertext = try {
                // The key, mediaId, total plaintext size and chunk index are all passed to the
                // encryption together with the plaintext.
                mediaEncryptChunk(
                    key,
                    current.mediaId,
                    current.plaintextSize.toULong(),
                    chunk.index,
                    plaintext,
                )
            } catch (cause: Throwable) {
                throw MediaUploadException("媒体分片加密失败", cause = cause)
            }
            try {
                // append returns the server's new offset, which is used as the next lookup key. It
                // is saved right after each chunk so an interrupted call resumes there.
                offset = client.append(current.uploadId, offset, ciphertext)
                current = current.copy(receivedOffset = offset)
                store.save(current)
                onProgress?.invoke(offset, ciphertextSize)
            } catch (error: MediaClientError) {
                // Only a 409 that carries actualOffset is recovered. Any other client error
                // propagates, and the store keeps the last saved offset.
                if (error.status != 409 || error.actualOffset == null) throw error
                val actual = error.actualOffset
                // An offset from a 409 is accepted only if it is 0, a chunk start or the full size.
                // Any other value uses the same single restart, shared with the lookup above.
                if (actual == 0L || actual == ciphertextSize || chunks.any { it.cipherOffset.toLong() == actual }) {
                    // If actual equals ciphertextSize, the loop ends here and goes straight to
                    // complete.
                    offset = actual
                    current = current.copy(receivedOffset = actual)
                    store.save(current)
                } else {
                    if (repairedServerOffset) throw MediaUploadException("上传偏移冲突无法恢复", cause = error)
                    current = restart(current, client, ciphertextSize)
                    offset = 0
                    repairedServerOffset = true
                }
            }
        }
        val mediaId = client.complete(current.uploadId)
        // If the id does not match, the upload fails while the stored record stays in the
        // "uploading" state.
        if (mediaId != current.mediaId) throw MediaUploadException("完成响应的 media_id 不一致")
        val uploaded = current.copy(
            state = "uploaded",
            receivedOffset = ciphertextSize,
            mediaRef = makeMediaRef(
                current.mediaId,
                key,
                current.mime,
                current.kind.toUInt(),
                current.plaintextSize.toULong(),
                current.chunkSize.toULong(),
            ),
            lastError = "",
        )
        store.save(uploaded)
        onProgress?.invoke(ciphertextSize, ciphertextSize)
        uploaded
    }

    /**
     * Checks a stored session with HEAD and returns a record whose receivedOffset the server has
     * confirmed. A 404, a 410, a size mismatch or a mid-chunk offset replaces the session through
     * restart. Any other HEAD error propagates.
     */
    private suspend fun resumeExisting(
        pending: PendingMediaUpload,
        client: MediaGateway,
        ciphertextSize: Long,
        chunks: List<MediaChunk>,
    ): PendingMediaUpload {
        val head = try {
            client.head(pending.uploadId)
        } catch (cause: MediaClientError) {
            if (cause.status == 404 || cause.status == 410) return restart(pending, client, ciphertextSize)
            throw cause
        }
        // A reported length of 0 is not compared. For example, a length of 3000 against a planned
        // size of 2500 triggers a restart.
        if (head.length > 0 && head.length != ciphertextSize) return restart(pending, client, ciphertextSize)
        val offset = head.offset
        // A stored offset that falls mid-chunk can't be resumed, so the session is replaced. The
        // full size means every chunk is in, and only the complete call is left.
        if (offset != 0L && offset != ciphertextSize && chunks.none { it.cipherOffset.toLong() == offset }) {
            return restart(pending, client, ciphertextSize)
        }
        val resumed = pending.copy(receivedOffset = offset)
        store.save(resumed)
        return resumed
    }

    private suspend fun createSession(
        pending: PendingMediaUpload,
        client: MediaGateway,
        ciphertextSize: Long,
    ): PendingMediaUpload {
        // The server is told the ciphertext size and mediaId up front. The returned uploadOffset
        // becomes receivedOffset, and it is not forced to 0.
        val session = client.createUpload(
            pending.activityId,
            pending.kind,
            pending.mime,
            ciphertextSize,
            pending.mediaId,
        )
        if (session.uploadId.isBlank()) throw MediaUploadException("创建上传会话失败")
        val created = pending.copy(
            uploadId = session.uploadId,
            ciphertextSize = ciphertextSize,
            receivedOffset = session.uploadOffset,
            lastError = "",
        )
        store.save(created)
        return created
    }

    /**
     * Abandons the current session and opens a new one through createSession.
     */
    private suspend fun restart(
        pending: PendingMediaUpload,
        client: MediaGateway,
        ciphertextSize: Long,
    ): PendingMediaUpload {
        // 旧会话的中止失败不影响重新创建
        runCatching { client.abort(pending.uploadId) }
        // The cleared record is saved before the new session is created. If createSession fails,
        // the store holds no uploadId, and the next call starts a fresh session.
        val cleared = pending.copy(uploadId = "", receivedOffset = 0L)
        store.save(cleared)
        return createSession(cleared, client, ciphertextSize)
    }

    /**
     * Reads exactly length bytes of plaintext at offset. length must be between 1 and
     * MEDIA_CHUNK_SIZE.
     */
    private fun readChunk(source: File, offset: Long, length: Int): ByteArray {
        // 单个分片最多 1 MiB
        if (length <= 0 || length > PendingMediaUpload.MEDIA_CHUNK_SIZE) throw MediaUploadException("媒体分片长度非法")
        return try {
            RandomAccessFile(source, "r").use {
                // A source file shorter than the requested range fails before any seek or read
                // happens.
                if (offset + length > it.length()) throw MediaUploadException("媒体源文件不完整")
                it.seek(offset)
                ByteArray(length).also(it::readFully)
            }
        } catch (cause: MediaUploadException) {
            // The uploader's own exceptions are rethrown as they are, so a short-file error is not
            // re-wrapped as a generic read failure.
            throw cause
        } catch (cause: Throwable) {
            throw MediaUploadException("媒体源文件读取失败", cause = cause)
        }
    }
}
