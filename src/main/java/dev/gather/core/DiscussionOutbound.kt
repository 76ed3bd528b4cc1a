package dev.gather.core

/**
 * A frame to append to the thread; kind names the frame type, plaintext is set for own messages.
 */
data class DiscussionOutbound (
    var `kind`: kotlin.String, 
    var `frame`: kotlin.ByteArray, 
    var `plaintext`: kotlin.String?
) {
    companion object
}
