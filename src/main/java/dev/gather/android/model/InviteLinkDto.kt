/*
 * Parses pasted text into the server id, invite id and optional endpoint of a join link, returning
 * null for anything that lacks either id.
 */
package dev.gather.android.model

import java.net.URI
import java.net.URLDecoder
import kotlinx.serialization.Serializable

@Serializable
data class InviteLinkDto(
    val serverId: String = "",
    val inviteId: String = "",
    val endpoint: String = "",
) {
    companion object {
        fun parse(text: String): InviteLinkDto? {
            val input = text.trim()
            if (input.isEmpty()) return null
            val lower = input.lowercase()
            // Accepts the gather scheme, a #/join route, any /join? path, or a URI whose host is
            // join; text that is not a valid URI simply fails that last test.
            val looksLikeInvite = lower.startsWith("gather://join") ||
                lower.startsWith("#/join") ||
                lower.contains("#/join?") ||
                lower.contains("/join?") ||
                runCatching { URI(input).host?.equals("join", true) == true }.getOrDefault(false)
            if (!looksLikeInvite) return null
            val queryStart = input.indexOf('?')
            // The query starts at the first '?', so text with no '?' or ending in one has no pairs
            // to read.
            if (queryStart < 0 || queryStart == input.lastIndex) return null
            // The fragment is cut off, pairs without '=' or with an empty name are dropped, and a
            // repeated name keeps its last value. A malformed percent escape makes the text no link.
            val values = try { input.substring(queryStart + 1).substringBefore('#').split('&').mapNotNull { part ->
                val separator = part.indexOf('=')
                if (separator <= 0) {
                    null
                } else {
                    URLDecoder.decode(part.substring(0, separator), "UTF-8") to
                        URLDecoder.decode(part.substring(separator + 1), "UTF-8")
                }
            }.toMap() } catch (e: IllegalArgumentException) { return null }
            val serverId = values["server"].orEmpty().trim()
            val inviteId = values["invite"].orEmpty().trim()
            // Example: server=%20&invite=x decodes the server id to a space, which trims to blank
            // and yields null.
            if (serverId.isBlank() || inviteId.isBlank()) return null
            return InviteLinkDto(serverId, inviteId, values["endpoint"].orEmpty().trim())
        }
    }
}
