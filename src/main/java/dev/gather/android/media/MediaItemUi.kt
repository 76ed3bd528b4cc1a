/*
 * Holds one decoded media entry, with the boolean flags derived by comparing the integer kind
 * against MediaKind codes.
 */
package dev.gather.android.media

/** 媒体条目。 */
data class MediaItemUi(
    val mediaId: String,
    /** 规范化后的 MediaRef JSON。 */
    val refJson: String,
    val mime: String,
    val kind: Int,
    val plaintextSize: Long,
    val chunkSize: Long,
) {
    val isImage: Boolean get() = kind == MediaKind.IMAGE
    val isVideo: Boolean get() = kind == MediaKind.VIDEO
    val isAudio: Boolean get() = kind == MediaKind.AUDIO
}
