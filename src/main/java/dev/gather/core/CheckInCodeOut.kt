/*
 * Pairs a bucket with a token hash as a mutable value.
 */
package dev.gather.core

data class CheckInCodeOut (
    var bucket: kotlin.ULong, 
    var tokenHash: kotlin.ByteArray
) {
    companion object
}
