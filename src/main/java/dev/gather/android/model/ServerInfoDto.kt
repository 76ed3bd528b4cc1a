package dev.gather.android.model

import dev.gather.android.networking.Base64BytesSerializer
import kotlinx.serialization.Serializable

/** A server's public descriptor. */
@Serializable
data class ServerInfoDto(
    val serverId: String = "",
    val name: String = "",
    val description: String = "",
    val announcement: String = "",
    val endpoint: String = "",
    @Serializable(with = Base64BytesSerializer::class) val avatar: ByteArray = ByteArray(0),
    // Admission & invite policy wire-name strings (e.g. "ADMISSION_LINK_APPROVAL").
    val admission: String = "ADMISSION_LINK_PASSPORT",
    val invitePolicy: String = "INVITE_POLICY_OWNER",
) {
    /** True when the admission mode is "ADMISSION_LINK_APPROVAL". */
    val requiresApproval: Boolean get() = admission == "ADMISSION_LINK_APPROVAL"

    /** True when [role] (a `MEMBERSHIP_ROLE_*` wire name) may invite under the server's invite policy. */
    fun canInvite(role: String): Boolean = when (invitePolicy) {
        "INVITE_POLICY_ALL_MEMBERS" -> role.isNotBlank()
        "INVITE_POLICY_OWNER_ORGANIZER" -> role == "MEMBERSHIP_ROLE_OWNER" || role == "MEMBERSHIP_ROLE_ORGANIZER"
        else -> role == "MEMBERSHIP_ROLE_OWNER" // "INVITE_POLICY_OWNER" and anything unknown
    }
}
