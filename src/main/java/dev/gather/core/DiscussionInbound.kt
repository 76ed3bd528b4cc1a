/*
 * Result of one receive call: optional message, outbound list and handled flag.
 */
package dev.gather.core

@Suppress("NAME_SHADOWING")
data class DiscussionInbound (
    var `message`: DiscussionMessage?, 
    var `outbound`: List<DiscussionOutbound>, 
    var `handled`: kotlin.Boolean
) {
    companion object
}
