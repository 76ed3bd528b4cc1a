package dev.gather.android.model

import dev.gather.android.networking.StringLongSerializer
import kotlinx.serialization.Serializable

// Server-level context for the calling member: identity, membership role and
// state, and the server's invite policy.

@Serializable
data class ServerContextDto(
    val serverId: String = "",
    val endpoint: String = "",
    val name: String = "",
    val description: String = "",
    val role: String = "", // MembershipRole enum name
    val state: String = "", // MembershipState enum name
    @Serializable(with = StringLongSerializer::class)
    val joinedAt: Long = 0L, // encoded as a string
    // Optional; null falls back to the default policy.
    val invitePolicy: String? = null,
) {
    /**
     * An empty or unknown state counts as inactive.
     */
    val isActive: Boolean get() = state == "MEMBERSHIP_STATE_ACTIVE"
    val isOwner: Boolean get() = role == "MEMBERSHIP_ROLE_OWNER"
    /**
     * Owners count as organizers, so the owner-organizer policy admits owners too.
     */
    val isOrganizer: Boolean
        get() =
            role == "MEMBERSHIP_ROLE_OWNER" || role == "MEMBERSHIP_ROLE_ORGANIZER"

    // Whether this caller may invite, given the invite policy. Default
    // policy is INVITE_POLICY_OWNER.
    val canInvite: Boolean
        get() {
            // An inactive membership can never invite, whatever the policy.
            if (!isActive) return false
            // Any unrecognized policy string, not only null, falls through to the owner-only rule.
            return when (invitePolicy ?: "INVITE_POLICY_OWNER") {
                "INVITE_POLICY_ALL_MEMBERS" -> true
                "INVITE_POLICY_OWNER_ORGANIZER" -> isOrganizer
                else -> isOwner
            }
        }
}
