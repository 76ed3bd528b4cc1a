package dev.gather.android.model

import java.net.URLDecoder

/** Parsed admin sign-in link. */
data class AdminLoginDto(
    val serverId: String,
    val origin: String,
    val challengeId: String,
    val devicePublicKey: String,
    val label: String,
    val endpoint: String = "",
) {
    companion object {
        /** Parses the query part of a sign-in link; null when there is no query or a required field is blank. */
        fun parse(text: String): AdminLoginDto? {
            // Empty when there is no '?'; the next check rejects that case.
            val query = text.substringAfter('?', missingDelimiterValue = "")
            if (!text.contains('?')) return null
            // Text after '#' is dropped, and a repeated key keeps its last value, so
            // "?server=a&server=b" gives "b". A malformed percent escape makes the text no link.
            val params = try { query.substringBefore('#').split('&').mapNotNull { pair ->
                val index = pair.indexOf('=')
                // Pairs lacking '=' or with an empty key are skipped. URLDecoder turns '+' into a
                // space.
                if (index <= 0) null else {
                    URLDecoder.decode(pair.substring(0, index), "UTF-8") to
                        URLDecoder.decode(pair.substring(index + 1), "UTF-8")
                }
            }.toMap() } catch (e: IllegalArgumentException) { return null }
            val server = params["server"].orEmpty()
            val challenge = params["challenge"].orEmpty()
            val device = params["device"].orEmpty()
            // Only server, challenge and device are required; the others default to empty.
            if (server.isBlank() || challenge.isBlank() || device.isBlank()) return null
            return AdminLoginDto(
                serverId = server,
                origin = params["origin"].orEmpty(),
                challengeId = challenge,
                devicePublicKey = device,
                label = params["label"].orEmpty(),
                endpoint = params["endpoint"].orEmpty(),
            )
        }
    }
}
