package dev.gather.core

/**
 * One discussion's protocol engine, driven across the FFI.
 */
@Suppress("RedundantVisibilityModifier")
interface DiscussionEngineInterface {
    
    /**
     * Publish this discussion's MLS group.
     */
    fun `bootstrap`(): List<DiscussionOutbound>
    
    /**
     * This member's key package, as bytes.
     */
    fun `exportKeyPackage`(): kotlin.ByteArray
    
    /**
     * Commit `keyPackage` into the MLS group and produce the outbound set.
     */
    fun `invite`(`keyPackage`: kotlin.ByteArray, `recipient`: kotlin.ByteArray): List<DiscussionOutbound>
    
    /**
     * This member's public key.
     */
    fun `ownPublicKey`(): kotlin.ByteArray
    
    /**
     * Consume one inbound wire frame.
     */
    fun `receive`(`frameBytes`: kotlin.ByteArray, `senderPublicKey`: kotlin.ByteArray, `sentAt`: kotlin.Long): DiscussionInbound
    
    /**
     * Reset this discussion.
     */
    fun `reset`()
    
    /**
     * One message carrying `media`.
     */
    fun `sendMedia`(`text`: kotlin.String, `media`: List<DiscussionMedia>): DiscussionOutbound
    
    /**
     * One ordinary text message.
     */
    fun `sendText`(`text`: kotlin.String): DiscussionOutbound
    
    /**
     * The current status of this discussion.
     */
    fun `status`(): DiscussionStatus
    
    /**
     * The empty companion gives callers a place to attach extension members to this interface.
     */
    @Suppress("ClassName")
    companion object
}
