package dev.gather.android.model

/// Per-blob descriptor for the admin review surface. Fields are read-only.
data class ReviewMediaDto(
    val mediaId: String,
    val activityId: String,
    /// Media kind discriminant: 1 = image, 3 = video.
    val kind: Int,
    val mime: String,
    val sizeBytes: Long,
    val ownerPublicKey: ByteArray,
    val createdAt: Long,
    val source: Int,
    val uploaderKind: Int,
    val uploaderId: String,
    val uploaderLabel: String,
    val wrappedRef: ByteArray,
) {
    /**
     * Any kind other than 1 or 3 makes both isImage and isVideo false, so neither check can stand
     * in for the other.
     */
    val isImage: Boolean get() = kind == 1
    val isVideo: Boolean get() = kind == 3
}
