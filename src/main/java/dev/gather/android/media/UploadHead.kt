package dev.gather.android.media

/**
 * Immutable offset and length pair with value equality and copy from the data class.
 */
data class UploadHead(
    val offset: Long,
    val length: Long,
)
