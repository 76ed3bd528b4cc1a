package dev.gather.android.media

/**
 * Immutable record of media id and reference, MIME type, kind, plaintext size and chunk size.
 */
data class UploadOutcome(
    val mediaId: String,
    val mediaRef: String,
    val mime: String,
    val kind: Int,
    val plaintextSize: Long,
    val chunkSize: Long,
)
