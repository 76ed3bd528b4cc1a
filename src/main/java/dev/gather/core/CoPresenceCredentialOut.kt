package dev.gather.core

/** Co-presence credential: prover key, proof, signing time and device sequence. */
data class CoPresenceCredentialOut(
    var proverPublicKey: ByteArray,
    var proof: ByteArray,
    var signedAt: Long,
    var deviceSeq: ULong,
) {
    /**
     * Equality compares proverPublicKey and proof by reference, not by contents.
     */
    companion object
}
