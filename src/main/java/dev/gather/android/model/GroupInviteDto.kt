/*
 * Holds a serializable invite record and builds a gather join link from its ids.
 */
package dev.gather.android.model

import dev.gather.android.networking.StringLongSerializer
import kotlinx.serialization.Serializable

@Serializable
data class GroupInviteDto(
    val inviteId: String = "",
    val serverId: String = "",
    @Serializable(with = StringLongSerializer::class) val expiresAt: Long = 0,
    val maxUses: Int = 0,
    val used: Int = 0,
) {
    /**
     * Ids and endpoint are inserted as given, and a blank endpoint is left out of the link
     * entirely.
     */
    fun url(endpoint: String): String {
        var result = "gather://join?server=$serverId&invite=$inviteId"
        if (endpoint.isNotBlank()) result += "&endpoint=$endpoint"
        return result
    }
}
