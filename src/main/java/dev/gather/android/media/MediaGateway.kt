/*
 * Declares the suspend calls for a resumable upload flow (create a session, read its head, append
 * ciphertext at an offset, then complete or abort) and for ranged download by media id.
 */
package dev.gather.android.media

/** 活动媒体传输。 */
interface MediaGateway {
    suspend fun createUpload(
        activityId: String,
        kind: Int,
        mime: String,
        totalSize: Long,
        mediaId: String,
    ): UploadSession

    suspend fun head(uploadId: String): UploadHead

    suspend fun append(uploadId: String, offset: Long, ciphertext: ByteArray): Long

    suspend fun complete(uploadId: String): String

    suspend fun abort(uploadId: String)

    suspend fun download(mediaId: String, start: Long, endInclusive: Long): ByteArray
}
