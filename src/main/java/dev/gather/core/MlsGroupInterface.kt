package dev.gather.core

/**
 * MlsGroup implements this interface. Code written against it can take a NoPointer-built MlsGroup
 * or a separate implementation in place of a real native handle.
 */
interface MlsGroupInterface {
    
    /**
     * Decrypt a message from another group member.
     * Returns the plaintext bytes.
     */
    @Throws(CoreException::class)
    fun `decrypt`(`ciphertext`: kotlin.ByteArray): kotlin.ByteArray
    
    /**
     * Encrypt a message for the group.
     * Returns the ciphertext bytes.
     */
    @Throws(CoreException::class)
    fun `encrypt`(`plaintext`: kotlin.ByteArray): kotlin.ByteArray
    
    /**
     * Export this member's serialized KeyPackage.
     */
    @Throws(CoreException::class)
    fun `exportKeyPackage`(): kotlin.ByteArray
    
    /**
     * Export state for persistence.
     */
    @Throws(CoreException::class)
    fun `exportState`(): kotlin.ByteArray
    
    /**
     * Invite a new member to the group.
     * Returns InviteOutput with commits and welcome.
     */
    @Throws(CoreException::class)
    fun `inviteMember`(`keyPackage`: kotlin.ByteArray): InviteOutput
    
    /**
     * Check if the group is active (not evicted or marked for pruning).
     * Returns true if the group is active and can send/receive messages.
     */
    fun `isActive`(): Boolean
    
    /**
     * Join a group from a Welcome message.
     */
    @Throws(CoreException::class)
    fun `joinGroup`(`welcome`: kotlin.ByteArray)
    
    /**
     * Get the current member list (one per tree leaf; joined |>| evicted).
     */
    fun `memberPublicKeys`(): List<kotlin.ByteArray>
    
    /**
     * Get own public key (for reliable self-echo detection).
     */
    fun `ownPublicKey`(): kotlin.ByteArray
    
    /**
     * Process an incoming handshake (commit).
     */
    @Throws(CoreException::class)
    fun `processHandshake`(`commit`: kotlin.ByteArray)
    
    /**
     * This companion is empty so that extension members can be attached to the interface name
     * itself.
     */
    companion object
}
