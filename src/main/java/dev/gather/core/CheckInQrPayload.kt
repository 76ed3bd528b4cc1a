package dev.gather.core

/**
 * Check-in QR payload, bound to its activity and a time `bucket`.
 */
data class CheckInQrPayload(
    var activityId: String,
    var code: String,
    var bucket: ULong,
) {
    /**
     * The empty companion lets factory or parsing helpers be attached as extensions.
     */
    companion object
}
