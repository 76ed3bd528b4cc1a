package dev.gather.android.model

import dev.gather.android.networking.Base64BytesSerializer
import kotlinx.serialization.Serializable

@Serializable
data class MembershipDto(
  val serverId: String = "",
  @Serializable(Base64BytesSerializer::class)
  val userPublicKey: ByteArray = ByteArray(0),
  val role: String = "",
  val state: String = "",
) {
  /**
   * Exact, case-sensitive matches, so an empty or unrecognised state makes all three checks false.
   */
  fun isActive(): Boolean = state == "MEMBERSHIP_STATE_ACTIVE"
  fun isPending(): Boolean = state == "MEMBERSHIP_STATE_PENDING"
  fun isRejected(): Boolean = state == "MEMBERSHIP_STATE_REJECTED"
  fun isOwner(): Boolean = role == "MEMBERSHIP_ROLE_OWNER"
}
