package dev.gather.core

/**
 * For the GoldenVectors seed, publicKeyHex, uuid and mnemonic are expected to equal its publicHex,
 * uuid and mnemonic, and checkinCodeForBucket its shortcode.
 */
interface IdentityInterface {
    fun exportSecret(): ByteArray
    
    fun publicKeyHex(): String
    
    fun mnemonic(): String
    
    fun uuid(): String
    
    fun signRequest(nonce: String, timestamp: Long, body: ByteArray): String
    
    fun faceToFaceSign(peerPublicKey: ByteArray, nonce: ByteArray, signedAt: Long): FaceToFaceCredentialOut
    
    /**
     * Builds a co-presence credential for the given activity and token hash.
     */
    fun makeCoPresenceCredential(activityId: String, tokenHash: ByteArray, signedAt: Long, deviceSeq: ULong): CoPresenceCredentialOut
    
    /**
     * Encrypts a check-in record for the given activity, method and token hash.
     */
    fun checkinEncryptRecord(activityId: String, method: Int, tokenHash: ByteArray, signedAt: Long, deviceSeq: ULong): ByteArray
    
    /**
     * Signs a check-in proof over the activity and token hash.
     */
    fun checkinSignProof(activityId: String, tokenHash: ByteArray): ByteArray
    
    /**
     * The check-in code for an explicit (activity, bucket) pair.
     */
    fun checkinCodeForBucket(activityId: String, bucket: ULong): String
    
    /**
     * Encrypt the organizer phone.
     */
    fun profileEncryptPhone(phone: String): ByteArray
    
    /**
     * Reverse of [profileEncryptPhone].
     */
    fun profileDecryptPhone(blob: ByteArray): String
    
    /**
     * Declared empty so companion extension functions can target IdentityInterface from other
     * files.
     */
    companion object
}
