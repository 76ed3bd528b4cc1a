/*
 * Mutable value that CheckInEngineInterface.checkInQr returns: code, bucket and payload.
 */
package dev.gather.core

data class CheckInQr (
    var code: kotlin.String, 
    var bucket: kotlin.ULong, 
    var payload: kotlin.String
) {
    companion object
}
