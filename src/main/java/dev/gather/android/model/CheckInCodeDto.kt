/*
 * Holds a check-in code as a bucket number and token hash bytes, each encoded by a custom
 * serializer, with equality and hashing based on the bytes' contents.
 */
package dev.gather.android.model

import dev.gather.android.networking.Base64BytesSerializer
import dev.gather.android.networking.StringLongSerializer
import kotlinx.serialization.Serializable

/**
 * Defaults of zero and an empty array let decoding succeed when a field is absent.
 */
@Serializable
data class CheckInCodeDto(
    @Serializable(with = StringLongSerializer::class)
    val bucket: Long = 0,
    @Serializable(with = Base64BytesSerializer::class)
    val tokenHash: ByteArray = ByteArray(0)
) {
    /**
     * For example, bucket 2 gives 62 plus the array's content hash.
     */
    override fun hashCode(): Int = bucket.hashCode() * 31 + tokenHash.contentHashCode()

    /** Compares the array's contents, as [hashCode] hashes them. */
    override fun equals(other: Any?): Boolean =
        other is CheckInCodeDto && bucket == other.bucket && tokenHash.contentEquals(other.tokenHash)
}
