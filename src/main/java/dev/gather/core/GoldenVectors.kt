package dev.gather.core

/**
 * Cross-platform golden vectors: a fixed identity seed with its expected
 * public key, UUID and mnemonic, the expected check-in shortcode, token
 * hash and proof, and a media encryption sample.
 */
data class GoldenVectors(
    var identitySeedHex: String,
    var publicHex: String,
    var uuid: String,
    var mnemonic: String,
    var shortcodeActivity: String,
    var shortcodeBucket: ULong,
    var shortcode: String,
    var tokenHashHex: String,
    var proofHex: String,
    var mediaKeyHex: String,
    var mediaId: String,
    var mediaTotalSize: ULong,
    var mediaIndex: ULong,
    var mediaPlaintextHex: String,
    var mediaCiphertextHex: String
) {
    /**
     * Declared empty so companion extension functions can be added to GoldenVectors from other
     * files without changing this class.
     */
    companion object
}
