/*
 * Holds one owner-to-peer connection record: the peer's public key, unsigned version and key
 * epoch, integer state and source codes, byte payloads and phone grant fields.
 */
package dev.gather.core

data class ConnectionRecordOut (
    var ownerUserId: kotlin.String, 
    var peerUserId: kotlin.String, 
    var peerPublicKey: kotlin.ByteArray, 
    var version: kotlin.UInt, 
    var keyEpoch: kotlin.UInt, 
    var state: kotlin.Int, 
    var source: kotlin.Int, 
    var activityId: kotlin.String, 
    var tokenHash: kotlin.ByteArray, 
    var credential: kotlin.ByteArray, 
    var f2f: kotlin.ByteArray, 
    var provenance: kotlin.String, 
    var phone: kotlin.String, 
    var phoneGrantedAt: kotlin.Long, 
    var updatedAt: kotlin.Long, 
    var phoneRevoked: kotlin.Boolean
) {
    
    /**
     * The empty companion gives extension functions a place to attach to this type.
     */
    companion object
}
