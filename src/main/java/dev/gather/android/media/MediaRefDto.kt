package dev.gather.android.media

import dev.gather.android.networking.StringLongSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.ByteString.Companion.decodeBase64

/**
 * Wire DTO for a media reference.
 *
 * Envelope field names stay snake_case on the wire. Naming is
 * centralised via [SerialName].
 *
 * @property version Schema version.
 * @property mediaId Media id.
 * @property keyB64 Base64-encoded 32-byte key.
 * @property mime MIME string (e.g. `image/webp`).
 * @property kind Media kind code.
 * @property sizeBytes Total byte length, encoded as a string in JSON.
 * @property chunkSize Per-chunk size, encoded as a string in JSON.
 */
@Serializable
data class MediaRefDto(
    val version: Int = 0,
    @SerialName("media_id") val mediaId: String = "",
    @SerialName("key_b64") val keyB64: String = "",
    val mime: String = "",
    val kind: Int = 0,
    @SerialName("size_bytes")
    @Serializable(with = StringLongSerializer::class)
    val sizeBytes: Long = 0L,
    @SerialName("chunk_size")
    @Serializable(with = StringLongSerializer::class)
    val chunkSize: Long = 0L,
) {
    /**
     * Decodes [keyB64] into the 32-byte key. Returns `null` when the
     * value is not valid Base64 or not exactly 32 bytes.
     */
    val key: ByteArray?
        get() {
            // okio returns null for invalid Base64, so a malformed key yields null here instead of
            // throwing.
            val raw = keyB64.decodeBase64()?.toByteArray() ?: return null
            // A 32-byte key is 44 Base64 characters with padding. Any other decoded length is
            // rejected, never truncated or padded.
            return if (raw.size == 32) raw else null
        }

    /**
     * Compares the Base64 text rather than the decoded key, so two spellings of the same bytes,
     * such as with and without padding, are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaRefDto) return false
        return version == other.version &&
            mediaId == other.mediaId &&
            keyB64 == other.keyB64 &&
            mime == other.mime &&
            kind == other.kind &&
            sizeBytes == other.sizeBytes &&
            chunkSize == other.chunkSize
    }

    /**
     * Hashes exactly the fields that equals compares, so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = version
        result = 31 * result + mediaId.hashCode()
        result = 31 * result + keyB64.hashCode()
        result = 31 * result + mime.hashCode()
        result = 31 * result + kind
        result = 31 * result + sizeBytes.hashCode()
        result = 31 * result + chunkSize.hashCode()
        return result
    }
}
