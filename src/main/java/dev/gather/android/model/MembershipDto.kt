/*
 * Holds one membership record decoded from JSON, with every field defaulted so absent keys still
 * decode, and derives status and owner flags by exact string comparison.
 */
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
   * An empty or unrecognised state leaves all three state flags false.
   */
  val isActive: Boolean get() = state == "MEMBERSHIP_STATE_ACTIVE"
  val isPending: Boolean get() = state == "MEMBERSHIP_STATE_PENDING"
  val isRejected: Boolean get() = state == "MEMBERSHIP_STATE_REJECTED"
  val isOwner: Boolean get() = role == "MEMBERSHIP_ROLE_OWNER"
}
