package dev.gather.core

/**
 * Parsed representation of the contents of a QR code.
 *
 * - `userId`: the peer's user identifier.
 * - `publicKey`: the peer's public key.
 */
data class UserQrPayload(
    /** Peer's user identifier. */
    var userId: String,
    /** Peer's public key, as raw bytes. */
    var publicKey: ByteArray,
) {
    /**
     * This empty companion lets extensions be declared on UserQrPayload itself.
     */
    companion object
}
