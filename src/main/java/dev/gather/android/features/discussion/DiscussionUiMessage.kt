/*
 * Holds one discussion message as the UI shows it: sender key, send time, text, attached media,
 * and whether the message is the local user's. Equality and hashing are written by hand and cover
 * the same six fields, so equal messages also hash equally.
 */
package dev.gather.android.features.discussion

import dev.gather.core.DiscussionMedia

data class DiscussionUiMessage(
    val id: String,
    val senderPublicKey: ByteArray,
    val sentAt: Long,
    val text: String,
    val media: List<DiscussionMedia> = emptyList(),
    val mine: Boolean,
) {
    /**
     * Computed from media on each read rather than stored.
     */
    val hasMedia: Boolean get() = media.isNotEmpty()

    /**
     * The key array is compared and hashed by its content, so copies built from the same data are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DiscussionUiMessage) return false
        return id == other.id &&
            senderPublicKey.contentEquals(other.senderPublicKey) &&
            sentAt == other.sentAt &&
            text == other.text &&
            media == other.media &&
            mine == other.mine
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Each step multiplies by 31 before adding the next field's hash; Int overflow just wraps
        // around.
        result = 31 * result + senderPublicKey.contentHashCode()
        result = 31 * result + sentAt.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + media.hashCode()
        result = 31 * result + mine.hashCode()
        return result
    }
}
