/*
 * Converts review items to and from a serializable record for caching, keeping the media as its id
 * plus reference JSON and the owner public key as base64 text. `from` flattens a `ReviewItemUi`,
 * and `toItem` rebuilds it.
 */
package dev.gather.android.features.review

import dev.gather.android.media.mediaItemFromRef
import kotlinx.serialization.Serializable
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/** Serializable cached form of a [ReviewItemUi]. */
@Serializable
internal data class CachedReviewItem(
    val mediaId: String,
    val refJson: String,
    val source: Int,
    val uploaderKind: Int,
    val uploaderLabel: String,
    val ownerPublicKeyB64: String,
    val createdAt: Long,
) {
    fun toItem(): ReviewItemUi? {
        // The whole item is dropped (null) when `mediaItemFromRef` cannot rebuild the media from
        // the stored id and JSON.
        val media = mediaItemFromRef(mediaId, refJson) ?: return null
        // Base64 text that cannot be decoded yields an empty key instead of discarding the item.
        val owner = ownerPublicKeyB64.decodeBase64()?.toByteArray() ?: ByteArray(0)
        return ReviewItemUi(
            media = media,
            source = source,
            uploaderKind = uploaderKind,
            uploaderLabel = uploaderLabel,
            ownerPublicKey = owner,
            createdAt = createdAt,
        )
    }

    companion object {
        /**
         * The key bytes are base64-encoded so the record holds only strings and numbers.
         */
        fun from(item: ReviewItemUi): CachedReviewItem =
            CachedReviewItem(
                mediaId = item.media.mediaId,
                refJson = item.media.refJson,
                source = item.source,
                uploaderKind = item.uploaderKind,
                uploaderLabel = item.uploaderLabel,
                ownerPublicKeyB64 = item.ownerPublicKey.toByteString().base64(),
                createdAt = item.createdAt,
            )
    }
}
