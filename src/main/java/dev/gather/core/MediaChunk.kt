/*
 * Records one chunk's index, plus its plaintext and ciphertext offsets and lengths.
 */
package dev.gather.core

data class MediaChunk (
    var `index`: kotlin.ULong, 
    var `plainOffset`: kotlin.ULong, 
    var `plainLen`: kotlin.ULong, 
    var `cipherOffset`: kotlin.ULong, 
    var `cipherLen`: kotlin.ULong
) {
    companion object
}
