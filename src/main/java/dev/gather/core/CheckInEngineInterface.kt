/*
 * Declares a check-in engine's operations, all without bodies: buckets are derived from a time in
 * seconds, codes and drafts are built from buckets, and outbox entries are queued as byte payloads
 * and listed until marked done.
 */
package dev.gather.core

interface CheckInEngineInterface {
    
    fun checkInQr(nowSecs: kotlin.Long): CheckInQr
    
    fun checkIns(): List<CheckInRecord>
    
    fun currentBucket(nowSecs: kotlin.Long): kotlin.ULong
    
    fun enqueueCheckIn(payload: kotlin.ByteArray): kotlin.Long
    
    fun enqueuePublish(payload: kotlin.ByteArray): kotlin.Long
    
    /**
     * Takes a Long id, the same type that enqueueCheckIn and enqueuePublish return.
     */
    fun markOutboxDone(id: kotlin.Long)
    
    fun markSynced()
    
    fun organizerCode(bucket: kotlin.ULong): kotlin.String
    
    fun ownPublicKey(): kotlin.ByteArray
    
    fun peers(): List<CredentialRecord>
    
    fun pendingOutbox(): List<OutboxOpRecord>
    
    fun prepareCheckIn(code: kotlin.String, bucket: kotlin.ULong, nowSecs: kotlin.Long): CheckInDraft
    
    fun preparePublish(bucket: kotlin.ULong): CheckInCodeOut
    
    fun saveDraft(draft: CheckInDraft): kotlin.Boolean
    
    fun savePeer(proverPublicKey: kotlin.ByteArray, proof: kotlin.ByteArray, signedAt: kotlin.Long, deviceSeq: kotlin.ULong): kotlin.Boolean
    
    fun status(isTerminal: kotlin.Boolean): CheckInStatus
    
    companion object
}
