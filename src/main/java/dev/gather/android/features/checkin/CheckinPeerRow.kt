/*
 * Holds one peer's check-in: key and proof bytes, signing time, and a manual-entry flag.
 */
package dev.gather.android.features.checkin

data class CheckinPeerRow(
    val userPublicKey: ByteArray,
    val proof: ByteArray,
    val signedAt: Long,
    val manual: Boolean,
)
