/*
 * Holds one attendance check-in: user key, method, manual flag, ciphertext, token hash, proof,
 * signing time, device sequence, sync flag, code and bucket.
 */
package dev.gather.core

/**
 * Check-in state for one attendance record.
 */
data class CheckInRecord(
    var activityId: String,
    var userPublicKey: ByteArray,
    var method: Int,
    var manual: Boolean,
    var recordCiphertext: ByteArray,
    var tokenHash: ByteArray,
    var proof: ByteArray,
    var signedAt: Long,
    var deviceSeq: ULong,
    var synced: Boolean,
    var code: String,
    var bucket: ULong,
) {
    companion object
}
