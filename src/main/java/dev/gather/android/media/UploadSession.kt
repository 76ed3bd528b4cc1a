package dev.gather.android.media

/**
 * Immutable record of upload and media ids with total length and current offset.
 */
data class UploadSession(
    val uploadId: String,
    val mediaId: String,
    val uploadLength: Long,
    val uploadOffset: Long,
)
