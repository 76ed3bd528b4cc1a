/*
 * Holds one queued ciphertext for a peer, with its attempt count.
 */
package dev.gather.core

/** One outbox entry. */
data class ConnectionOutboxRecord(
    var id: Long,
    var peerUserId: String,
    var ciphertext: ByteArray,
    var createdAt: Long,
    var attempts: Long,
) {
    companion object
}
