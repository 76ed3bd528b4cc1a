package dev.gather.core

/**
 * Wire value is ordinal + 1, so the order of the entries is the encoding.
 */
enum class DiscussionStatus {
    NOT_CREATED,
    WAITING_INVITE,
    ACTIVE,
    STALE,
    ;

    companion object
}
