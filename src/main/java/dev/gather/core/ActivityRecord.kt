/*
 * Mutable value holding one activity's fields; its ByteArray fields make data-class equality
 * compare array references, not contents.
 */
package dev.gather.core

data class ActivityRecord (
    var activityId: kotlin.String, 
    var serverId: kotlin.String, 
    var state: kotlin.Int, 
    var title: kotlin.String, 
    var startsAt: kotlin.Long, 
    var capacity: kotlin.UInt, 
    var organizerPublicKey: kotlin.ByteArray, 
    var detailsCiphertext: kotlin.ByteArray, 
    var endsAt: kotlin.Long, 
    var details: kotlin.String
) {
    companion object
}
