package dev.gather.android.media

import dev.gather.android.networking.StringLongSerializer
import kotlinx.serialization.Serializable
import okio.ByteString.Companion.decodeBase64

/**
 * Persistent client-side outbox for one media attachment whose encrypted bytes
 * have not yet been fully stored by the server.
 */
@Serializable
data class PendingMediaUpload(
    val mediaId: String,
    val uploadId: String = "",
    val activityId: String,
    val serverId: String,

    // Media kind as an int.
    val kind: Int,

    val mime: String,

    @Serializable(with = StringLongSerializer::class)
    val plaintextSize: Long,

    @Serializable(with = StringLongSerializer::class)
    val ciphertextSize: Long,

    @Serializable(with = StringLongSerializer::class)
    val chunkSize: Long = MEDIA_CHUNK_SIZE,

    val keyB64: String,

    @Serializable(with = StringLongSerializer::class)
    val receivedOffset: Long = 0L,

    /** Relative path of the source file. */
    val sourceRelativePath: String,

    @Serializable(with = StringLongSerializer::class)
    val createdAt: Long,

    /** One of [STATE_UPLOADING], [STATE_UPLOADED], [STATE_SENT], or [STATE_FAILED]. */
    val state: String = STATE_UPLOADING,

    val mediaRef: String = "",

    val lastError: String = "",
) {
    /**
     * Null when keyB64 is not valid base64 or does not decode to exactly 32 bytes, so a malformed
     * stored key never reaches callers.
     */
    val key: ByteArray?
        get() = keyB64.decodeBase64()?.toByteArray()?.takeIf { it.size == 32 }

    /**
     * False for STATE_SENT as well as the other states.
     */
    val isUploaded: Boolean
        get() = state == STATE_UPLOADED

    companion object {
        /**
         * These strings are stored in serialized records, so renaming one strands existing
         * entries.
         */
        const val STATE_UPLOADING = "uploading"
        const val STATE_UPLOADED = "uploaded"
        const val STATE_SENT = "sent"
        const val STATE_FAILED = "failed"

        /**
         * 1 MiB, the default chunkSize.
         */
        const val MEDIA_CHUNK_SIZE = 1_048_576L
        /**
         * 100 MiB, that is 104,857,600 bytes.
         */
        const val MEDIA_MAX_CIPHERTEXT = 100L * 1024 * 1024
    }
}
