/*
 * Serializable holder for an email challenge's request id and dev code.
 */
package dev.gather.android.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailChallengeDto(
    val requestId: String = "",
    val devCode: String = "",
)
