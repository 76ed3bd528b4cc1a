package dev.gather.android.model

import kotlinx.serialization.Serializable

/**
 * The session's saved context (version 1): joined servers, the current one, pending joins and the
 * backup and skip flags. Every field has a default, so older or partial data still decodes.
 */
@Serializable
data class PersistedContextV1(
    val servers: List<ServerContextDto> = emptyList(),
    val currentServerId: String? = null,
    val identityBackedUp: Boolean = false,
    val registrationSkipped: Boolean = false,
    val pendingJoins: List<PendingJoinDto> = emptyList(),
)
