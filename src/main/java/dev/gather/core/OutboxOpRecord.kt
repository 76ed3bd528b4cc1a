/*
 * Mutable record of one pending outbox operation; equality compares the payload array by
 * reference.
 */
package dev.gather.core

/** A pending outbox operation. */
data class OutboxOpRecord(
    var id: kotlin.Long,
    var kind: kotlin.String,
    var activityId: kotlin.String,
    var payload: kotlin.ByteArray,
    var attempts: kotlin.Long
) {
    companion object
}
