/*
 * Holds one join application as a kotlinx-serializable record, with byte-array and timestamp
 * fields routed through custom serializers and two status checks derived from the status string.
 */
package dev.gather.android.model

import dev.gather.android.networking.Base64BytesSerializer
import dev.gather.android.networking.StringLongSerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to empty strings, empty arrays or zero;
 * equals compares the ByteArray fields by reference.
 */
@Serializable
data class JoinApplicationDto(
    val applicationId: String = "",
    val serverId: String = "",
    @Serializable(with = Base64BytesSerializer::class) val userPublicKey: ByteArray = ByteArray(0),
    val inviteId: String = "",
    val message: String = "",
    val status: String = "",
    @Serializable(with = StringLongSerializer::class) val createdAt: Long = 0L,
    @Serializable(with = StringLongSerializer::class) val decidedAt: Long = 0L,
    @Serializable(with = Base64BytesSerializer::class) val decidedBy: ByteArray = ByteArray(0),
    val rejectReason: String = "",
) {
    /**
     * Exact, case-sensitive match, so any other status value leaves both flags false.
     */
    val isPending: Boolean get() = status == "STATUS_PENDING"
    val isRejected: Boolean get() = status == "STATUS_REJECTED"
}
