package dev.gather.core

/**
 * A media item attached to a discussion message: its id and its MediaRef JSON.
 */
data class DiscussionMedia (
    var `mediaId`: kotlin.String, 
    var `mediaRef`: kotlin.String
) {
    companion object
}
