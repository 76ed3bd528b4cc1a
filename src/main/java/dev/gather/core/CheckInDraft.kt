/*
 * Mutable value carrying one prepared check-in's fields; its three ByteArray fields compare by
 * reference under data-class equality.
 */
package dev.gather.core

data class CheckInDraft (
    var activityId: kotlin.String, 
    var method: kotlin.Int, 
    var tokenHash: kotlin.ByteArray, 
    var proof: kotlin.ByteArray, 
    var signedAt: kotlin.Long, 
    var deviceSeq: kotlin.ULong, 
    var recordCiphertext: kotlin.ByteArray, 
    var code: kotlin.String, 
    var bucket: kotlin.ULong
) {
    companion object
}
