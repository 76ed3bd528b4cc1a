package dev.gather.android.model

import dev.gather.android.networking.Base64BytesSerializer
import dev.gather.android.networking.StringLongSerializer
import kotlinx.serialization.Serializable

/**
 * A user's global profile. Byte fields travel as Base64 text and timestamps as strings.
 */
@Serializable
data class GlobalProfileDto(
    val userId: String = "",
    val username: String = "",
    val nickname: String = "",
    val email: String = "",
    val emailVerified: Boolean = false,
    @Serializable(with = Base64BytesSerializer::class) val publicKey: ByteArray = ByteArray(0),
    @Serializable(with = Base64BytesSerializer::class) val avatar: ByteArray = ByteArray(0),
    @Serializable(with = StringLongSerializer::class) val registeredAt: Long = 0,
    @Serializable(with = StringLongSerializer::class) val updatedAt: Long = 0,
    @Serializable(with = Base64BytesSerializer::class) val phoneCiphertext: ByteArray = ByteArray(0),
) {
    /** The nickname, or the username when the nickname is blank. */
    val displayName: String get() = nickname.ifBlank { username }
}
