/*
 * Checks how MediaUploader resumes an existing upload session, using a fake gateway that logs
 * every call in order. The upload helper writes a 3 MiB source, opens a store in a temp folder and
 * builds a pending record that already has an uploadId. This makes the uploader start with HEAD.
 * Each test sets the offset HEAD reports, and optionally a 409 on one append, then compares the
 * whole call log.
 */
package dev.gather.android.media

import dev.gather.core.NativeStore
import dev.gather.core.mediaNewKey
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The uploader's resume rules: a server offset is used only on a chunk boundary or at the end, else the session starts over. */
@RunWith(RobolectricTestRunner::class)
class MediaUploaderTest {
    @get:Rule
    val dir = TemporaryFolder()

    /**
     * Ciphertext length of one full chunk: the plaintext chunk size plus a 16-byte tag.
     */
    private val chunk = PendingMediaUpload.MEDIA_CHUNK_SIZE + 16

    /** A gateway that records the calls; [serverOffset] answers HEAD, [conflict] answers one append with 409. */
    private class Gateway(val serverOffset: Long = 0, val conflict: Pair<Long, Long>? = null) : MediaGateway {
        /**
         * Every gateway call appends one entry, so tests can assert the exact order.
         */
        val calls = mutableListOf<String>()

        override suspend fun createUpload(activityId: String, kind: Int, mime: String, totalSize: Long, mediaId: String): UploadSession {
            calls += "create"
            // Always answers with "up-new", so the log shows which session id later calls use.
            return UploadSession("up-new", mediaId, totalSize, 0)
        }

        /**
         * Reports the same serverOffset whatever uploadId is asked for.
         */
        override suspend fun head(uploadId: String) = UploadHead(serverOffset, 0).also { calls += "head $uploadId" }

        override suspend fun append(uploadId: String, offset: Long, ciphertext: ByteArray): Long {
            calls += "append $offset"
            // Only the append at conflict.first fails, reporting conflict.second as the server's
            // offset; e.g. chunk to 2 * chunk fails the second chunk's append and says the server
            // already holds two chunks.
            if (conflict?.first == offset) throw MediaClientError("PATCH", 409, actualOffset = conflict.second)
            // A successful append returns the new offset: the offset plus the ciphertext length.
            return offset + ciphertext.size
        }

        override suspend fun complete(uploadId: String): String = "med-1".also { calls += "complete $uploadId" }

        override suspend fun abort(uploadId: String) {
            calls += "abort $uploadId"
        }

        override suspend fun download(mediaId: String, start: Long, endInclusive: Long): ByteArray = error("not used")
    }

    private fun upload(gateway: Gateway, uploadId: String): PendingMediaUpload = runBlocking {
        val cache = MediaCache(RuntimeEnvironment.getApplication())
        // 3 MiB of plaintext, which the expected logs split into three full chunks at 0, chunk and
        // 2 * chunk.
        val source = cache.newSourceFile("mp4").apply { writeBytes(Random(3).nextBytes(3 * 1_048_576)) }
        val store = MediaUploadStore(NativeStore.open(File(dir.root, "store.db").path, ByteArray(32) { 7 }))
        // uploadId is set and ciphertextSize is 0, so the uploader must ask the server how far the
        // old session got.
        val pending = PendingMediaUpload(
            mediaId = "med-1", uploadId = uploadId, activityId = "act-1", serverId = "s1", kind = MediaKind.VIDEO,
            mime = "video/mp4", plaintextSize = source.length(), ciphertextSize = 0, keyB64 = mediaNewKey().toByteString().base64(),
            sourceRelativePath = cache.sourceRelativePath(source)!!, createdAt = 1,
        )
        MediaUploader(store, cache).upload(pending, gateway)
    }

    @Test
    fun aServerOffsetInsideAChunkStartsTheSessionOver() {
        // chunk + 100 lies inside the second chunk, so the old session cannot be resumed.
        val gateway = Gateway(serverOffset = chunk + 100)
        val done = upload(gateway, uploadId = "up-old")
        // The old session is aborted and a new one created, then all three chunks go from offset
        // 0, and completion uses the new id.
        assertEquals(
            listOf("head up-old", "abort up-old", "create", "append 0", "append $chunk", "append ${2 * chunk}", "complete up-new"),
            gateway.calls,
        )
        assertEquals(PendingMediaUpload.STATE_UPLOADED, done.state)
    }

    @Test
    fun aSessionHoldingEveryChunkIsOnlyCompleted() {
        // 3 * chunk is the full ciphertext length, so nothing is appended.
        val gateway = Gateway(serverOffset = 3L * chunk)
        upload(gateway, uploadId = "up-old")
        assertEquals(listOf("head up-old", "complete up-old"), gateway.calls)
    }

    @Test
    fun aConflictOnAChunkBoundaryContinuesFromTheServerOffset() {
        // HEAD gives chunk (a boundary), so uploading resumes there; that append gets a 409 naming
        // 2 * chunk.
        val gateway = Gateway(serverOffset = chunk, conflict = chunk to 2 * chunk)
        val done = upload(gateway, uploadId = "up-old")
        // After the conflict the uploader moves to 2 * chunk without resending the chunk at offset
        // chunk, and keeps the old session id.
        assertEquals(listOf("head up-old", "append $chunk", "append ${2 * chunk}", "complete up-old"), gateway.calls)
        // The final record's offset is the whole ciphertext, three chunk lengths.
        assertEquals(3 * chunk, done.receivedOffset)
    }
}
