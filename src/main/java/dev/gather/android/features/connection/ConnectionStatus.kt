/*
 * Four-way connection status, parsed from lowercase server strings.
 */
package dev.gather.android.features.connection

enum class ConnectionStatus {
    Friend,
    Incoming,
    Outgoing,
    None;

    companion object {
        /**
         * The match is exact and case-sensitive, so any other input, including an empty string or
         * "Friend", gives None rather than failing.
         */
        fun from(raw: String): ConnectionStatus = when (raw) {
            "friend" -> Friend
            "incoming" -> Incoming
            "outgoing" -> Outgoing
            else -> None
        }
    }
}
