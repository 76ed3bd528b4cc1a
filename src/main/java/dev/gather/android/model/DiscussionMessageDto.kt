package dev.gather.android.model

import dev.gather.android.networking.Base64BytesSerializer
import dev.gather.android.networking.StringLongSerializer
import kotlinx.serialization.Serializable

/**
 * Wire shape of a discussion message: the MLS ciphertext together
 * with its thread, sender key and send time.
 */
@Serializable
data class DiscussionMessageDto(
    val threadId: String = "",
    @Serializable(with = Base64BytesSerializer::class) val mlsCiphertext: ByteArray = ByteArray(0),
    @Serializable(with = Base64BytesSerializer::class) val senderPublicKey: ByteArray = ByteArray(0),
    @Serializable(with = StringLongSerializer::class) val sentAt: Long = 0L,
)
