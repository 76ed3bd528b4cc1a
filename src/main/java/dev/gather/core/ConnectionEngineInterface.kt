/*
 * Declares the connection engine's operations: building ConnectionPut values for phone grants,
 * revocations, co-presence and face-to-face requests and acceptances, queuing them through
 * enqueue, and reading back records and views. enqueue returns a Long, the type of the outbox
 * entry id that markSent and markAttempt take. A Long sync cursor is stored with setSyncCursor and
 * read back with syncCursor.
 */
package dev.gather.core

interface ConnectionEngineInterface {
    /** This install's public key. */
    fun ownPublicKey(): ByteArray

    /** This install's owner userId. */
    fun ownerUserId(): String

    /**
     * Accept an incoming remote sync blob.
     */
    fun putRemote(
        ownerUserId: String,
        peerUserId: String,
        peerPublicKey: ByteArray,
        ciphertext: ByteArray,
        updatedAt: Long,
    ): ConnectionRecordOut

    /**
     * Grant the peer access to a phone number.
     */
    fun grantPhone(
        peerUserId: String,
        peerPublicKey: ByteArray,
        record: ConnectionRecordOut,
        phone: String,
        nowSecs: Long,
    ): ConnectionPut

    /**
     * Revoke the peer's phone grant.
     */
    fun revokePhone(
        peerUserId: String,
        peerPublicKey: ByteArray,
        record: ConnectionRecordOut,
        nowSecs: Long,
    ): ConnectionPut

    /**
     * Unlike grantPhone, takes no peer or record and returns a list of puts.
     */
    fun autoGrantPhone(phone: String, nowSecs: Long): List<ConnectionPut>

    fun promoteMutual(nowSecs: Long): List<ConnectionPut>

    /**
     * Takes an activity id, token hash and peer proof, fields that check-in records also carry.
     */
    fun prepareCoPresenceRequest(
        peerUserId: String,
        peerPublicKey: ByteArray,
        activityId: String,
        tokenHash: ByteArray,
        peerProof: ByteArray,
        provenance: String,
        nowSecs: Long,
    ): ConnectionPut

    fun prepareFaceToFaceRequest(
        peerUserId: String,
        peerPublicKey: ByteArray,
        provenance: String,
        nowSecs: Long,
    ): ConnectionPut

    fun accept(
        peerUserId: String,
        peerPublicKey: ByteArray,
        record: ConnectionRecordOut,
        nowSecs: Long,
    ): ConnectionPut

    fun enqueue(put: ConnectionPut, nowSecs: Long): Long

    fun markSent(id: Long)

    fun markAttempt(id: Long)

    fun pendingOutbox(): List<ConnectionOutboxRecord>

    fun setSyncCursor(since: Long)

    fun syncCursor(): Long

    /**
     * Answers with a Boolean; face-to-face records are checked by verifyIncomingFaceToFace
     * instead.
     */
    fun verifyIncoming(peerPublicKey: ByteArray, record: ConnectionRecordOut): Boolean

    fun verifyIncomingFaceToFace(peerPublicKey: ByteArray, record: ConnectionRecordOut): Boolean

    fun records(): List<ConnectionRecordOut>

    fun views(): List<ConnectionViewOut>

    companion object
}
