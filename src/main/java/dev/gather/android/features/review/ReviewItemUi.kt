/*
 * Display model for one review entry; it overrides data-class equality because ownerPublicKey is a
 * byte array.
 */
package dev.gather.android.features.review

import dev.gather.android.media.MediaItemUi

internal data class ReviewItemUi(
    val media: MediaItemUi,
    val source: Int,
    val uploaderKind: Int,
    val uploaderLabel: String,
    val ownerPublicKey: ByteArray,
    val createdAt: Long,
) {
    /**
     * The key array is compared by identity, so two items holding separate copies of the same
     * bytes are unequal.
     */
    override fun equals(other: Any?): Boolean =
        other is ReviewItemUi &&
            media == other.media &&
            source == other.source &&
            uploaderKind == other.uploaderKind &&
            uploaderLabel == other.uploaderLabel &&
            ownerPublicKey === other.ownerPublicKey &&
            createdAt == other.createdAt

    /**
     * Folds in each field as result = 31 * result + hash; the key is hashed by content, which
     * always matches when the references are identical.
     */
    override fun hashCode(): Int {
        var result = media.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + uploaderKind.hashCode()
        result = 31 * result + uploaderLabel.hashCode()
        result = 31 * result + ownerPublicKey.contentHashCode()
        result = 31 * result + createdAt.hashCode()
        return result
    }
}
