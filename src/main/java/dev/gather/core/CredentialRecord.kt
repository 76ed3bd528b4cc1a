package dev.gather.core

/** Credential record: prover key, proof, signing time and device sequence number. */
public data class CredentialRecord(
    public var `proverPublicKey`: kotlin.ByteArray,
    public var `proof`: kotlin.ByteArray,
    public var `signedAt`: kotlin.Long,
    public var `deviceSeq`: kotlin.ULong,
) {
    /**
     * The generated equals compares proverPublicKey and proof by array identity, not content.
     */
    public companion object
}
