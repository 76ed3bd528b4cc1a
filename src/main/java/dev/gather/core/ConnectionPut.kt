/*
 * Groups a peer user id and ciphertext bytes with the outgoing connection record they travel with.
 */
package dev.gather.core

data class ConnectionPut (
    var peerUserId: kotlin.String, 
    var `ciphertext`: kotlin.ByteArray, 
    var `record`: ConnectionRecordOut
) {
    
    companion object
}
