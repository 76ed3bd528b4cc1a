/*
 * Serializable enrollment record; the key and timestamp fields use custom serializers, and two
 * computed flags classify the raw status string.
 */
package dev.gather.android.model

import dev.gather.android.networking.Base64BytesSerializer
import dev.gather.android.networking.StringLongSerializer
import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentDto(
    val activityId: String = "",
    @Serializable(with = Base64BytesSerializer::class)
    val userPublicKey: ByteArray = ByteArray(0),
    val status: String = "",
    @Serializable(with = StringLongSerializer::class)
    val enrolledAt: Long = 0,
) {
    /**
     * Exact string match, so any other or unknown status leaves both flags false.
     */
    val isEnrolled: Boolean get() = status == "ENROLLMENT_STATUS_ENROLLED"
    val isWaitlist: Boolean get() = status == "ENROLLMENT_STATUS_WAITLIST"
}
