/*
 * Holds a pending join's server, endpoint, name and submission time as a serializable record.
 */
package dev.gather.android.model

import dev.gather.android.networking.StringLongSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input lacking a key still decodes, leaving empty text or zero.
 */
@Serializable
data class PendingJoinDto(
    val serverId: String = "",
    val endpoint: String = "",
    val name: String = "",
    @Serializable(with = StringLongSerializer::class)
    val submittedAt: Long = 0,
)
