/*
 * Holds one server record that kotlinx.serialization can encode and decode.
 */
package dev.gather.android.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any field.
 */
@Serializable
data class ServerRecordDto(
    val serverId: String = "",
    val name: String = "",
    val description: String = "",
    val endpoint: String = "",
    val `public`: Boolean = false,
)
