/*
 * Defines the record for one check-in that the JSON readers in this package decode. Each
 * byte-array field and both Long fields go through the custom serializer named on that property.
 */
package dev.gather.android.model

import dev.gather.android.networking.Base64BytesSerializer
import dev.gather.android.networking.StringLongSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default. A JSON object that lacks a key still decodes, with that field left
 * at its default: for example, proof stays an empty array and deviceSeq stays 0.
 */
@Serializable
data class CheckInDto(
    val activityId: String = "",
    @Serializable(with = Base64BytesSerializer::class) val userPublicKey: ByteArray = ByteArray(0),
    val method: String = "",
    val manual: Boolean = false,
    @Serializable(with = Base64BytesSerializer::class) val recordCiphertext: ByteArray = ByteArray(0),
    @Serializable(with = Base64BytesSerializer::class) val tokenHash: ByteArray = ByteArray(0),
    @Serializable(with = Base64BytesSerializer::class) val proof: ByteArray = ByteArray(0),
    @Serializable(with = StringLongSerializer::class) val signedAt: Long = 0L,
    @Serializable(with = StringLongSerializer::class) val deviceSeq: Long = 0L,
)
