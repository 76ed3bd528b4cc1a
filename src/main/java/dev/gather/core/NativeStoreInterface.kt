/*
 * Declares the storage operations a native store must supply: raw bytes under string keys,
 * activity, check-in and credential records looked up by activity id, serialized group state keyed
 * by group id bytes, and an outbox of queued payloads tagged with a kind string.
 */
package dev.gather.core

interface NativeStoreInterface {
    
    fun `clearDiscussionState`()
    
    fun `kvDelete`(`key`: kotlin.String)
    
    fun `kvGet`(`key`: kotlin.String): kotlin.ByteArray?
    
    fun `kvPut`(`key`: kotlin.String, `value`: kotlin.ByteArray)
    
    fun `loadActivity`(`activityId`: kotlin.String): ActivityRecord?
    
    fun `loadCheckins`(`activityId`: kotlin.String): List<CheckInRecord>
    
    fun `loadCredentials`(`activityId`: kotlin.String): List<CredentialRecord>
    
    /**
     * Returns null as well as bytes, so callers must handle a group id with no saved state.
     */
    fun `loadGroupState`(`groupId`: kotlin.ByteArray): kotlin.ByteArray?
    
    fun `markCheckinSynced`(`activityId`: kotlin.String, `userPublicKey`: kotlin.ByteArray)
    
    /**
     * Returns a Long, the same type outboxMarkDone takes as its id.
     */
    fun `outboxEnqueue`(`kind`: kotlin.String, `activityId`: kotlin.String, `payload`: kotlin.ByteArray): kotlin.Long
    
    fun `outboxList`(): List<OutboxOpRecord>
    
    fun `outboxMarkDone`(`id`: kotlin.Long)
    
    fun `saveCheckin`(`c`: CheckInRecord): kotlin.Boolean
    
    fun `saveCredential`(`activityId`: kotlin.String, `c`: CredentialRecord)
    
    fun `saveGroupState`(`groupId`: kotlin.ByteArray, `state`: kotlin.ByteArray)
    
    fun `upsertActivity`(`a`: ActivityRecord)
    
    companion object
}
