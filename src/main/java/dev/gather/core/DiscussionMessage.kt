/*
 * Holds one discussion message: sender key, send time, text and attached media.
 */
package dev.gather.core

data class DiscussionMessage (
    var `senderPublicKey`: kotlin.ByteArray, 
    var `sentAt`: kotlin.Long, 
    var `text`: kotlin.String, 
    var `media`: List<DiscussionMedia>
) {
    companion object
}
