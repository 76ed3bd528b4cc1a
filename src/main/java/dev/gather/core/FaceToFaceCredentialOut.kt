/*
 * Carries a signed face-to-face credential: both public keys, nonce, signature and signing time.
 */
package dev.gather.core

data class FaceToFaceCredentialOut (
    var `signerPublicKey`: kotlin.ByteArray, 
    var `peerPublicKey`: kotlin.ByteArray, 
    var `nonce`: kotlin.ByteArray, 
    var `signature`: kotlin.ByteArray, 
    var `signedAt`: kotlin.Long
) {
    companion object
}
