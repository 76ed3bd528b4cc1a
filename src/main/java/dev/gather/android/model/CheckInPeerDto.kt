package dev.gather.android.model

import dev.gather.android.networking.Base64BytesSerializer
import dev.gather.android.networking.StringLongSerializer
import kotlinx.serialization.Serializable

/**
 * Wire shape of a check-in peer: the peer's public key, its signed
 * proof, the signing time and the device sequence number.
 */
@Serializable
data class CheckInPeerDto(
    @Serializable(with = Base64BytesSerializer::class) val userPublicKey: ByteArray = ByteArray(0),
    @Serializable(with = Base64BytesSerializer::class) val proof: ByteArray = ByteArray(0),
    @Serializable(with = StringLongSerializer::class) val signedAt: Long = 0L,
    @Serializable(with = StringLongSerializer::class) val deviceSeq: Long = 0L,
)
