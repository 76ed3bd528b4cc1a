package dev.gather.android.session

import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.JoinApplicationDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.joinApplication
import dev.gather.android.model.membership
import dev.gather.android.networking.OkHttpRpcTransport
import dev.gather.android.networking.RpcError
import dev.gather.android.networking.ServerClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.ByteString

class AppSession(
    private val transport: OkHttpRpcTransport,
) {
    // Hands a device the wrapped review refs it may open. Returns the count the
    // server reports as granted, or 0 without an identity or keys.
    suspend fun grantAdminMediaKeys(
        serverId: String,
        deviceId: String,
        keys: List<Triple<String, String, ByteArray>>,
    ): Int {
        val identity = this.identity ?: return 0
        if (keys.isEmpty()) return 0
        // No endpoint hint is passed here, unlike backfill, which forwards its caller's hint.
        val client = ServerClient(resolveEndpoint(serverId, ""), transport)
        val result = client.call("GrantAdminMediaKeys", buildJsonObject {
            put("serverId", serverId)
            put("deviceId", deviceId)
            put("keys", JsonArray(keys.map { (activityId, mediaId, wrappedRef) ->
                buildJsonObject {
                    put("activityId", activityId)
                    put("mediaId", mediaId)
                    // Raw bytes travel as base64 text. For example, a 32-byte ref becomes 44
                    // characters.
                    put("wrappedRef", ByteString.of(*wrappedRef).base64())
                }
            }))
        }, identity)
        // A missing, non-primitive or non-integer "granted" value also gives 0.
        return (result["granted"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
    }

    // Re-seals every review ref this session can open to [devicePublicKey] and
    // grants them to that device. Any failure yields 0.
    suspend fun backfillAdminMediaKeys(
        serverId: String,
        deviceId: String,
        devicePublicKey: ByteArray,
        endpointHint: String = "",
    ): Int {
        if (devicePublicKey.isEmpty()) return 0
        // Every failure, including endpoint resolution, listing and the grant call, is collapsed
        // to 0, so 0 does not prove the device already holds every ref.
        return runCatching {
            val endpoint = resolveEndpoint(serverId, endpointHint)
            // Only serverId and endpoint are filled. The other fields are left blank, 0 or null.
            val context = ServerContextDto(serverId, endpoint, "", "", "", "", 0L, null)
            val keys = mutableListOf<Triple<String, String, ByteArray>>()
            val activities = listActivities(context).filter { it.stateNumber == 5 || it.stateNumber == 6 }
            for (activity in activities) {
                for (media in listReviewMedia(activity.activityId, context)) {
                    if (media.wrappedRef.isEmpty()) continue
                    // Refs that can't be opened or re-sealed are skipped.
                    val ref = runCatching { openReviewRef(media.wrappedRef) }.getOrNull() ?: continue
                    val resealed = runCatching { sealReviewRef(ref, devicePublicKey, 2) }.getOrNull() ?: continue
                    keys.add(Triple(activity.activityId, media.mediaId, resealed))
                }
            }
            // When nothing was collected, `grantAdminMediaKeys` returns 0 without calling the
            // server.
            grantAdminMediaKeys(serverId, deviceId, keys)
        }.getOrDefault(0)
    }

    @Throws(RpcError::class)
    suspend fun joinStatus(link: InviteLinkDto): Pair<MembershipDto?, JoinApplicationDto?> {
        val endpoint = resolveEndpoint(link.serverId, link.endpoint)
        return joinStatus(link.serverId, endpoint)
    }

    // Membership and join application for `serverId`; either is null when the
    // server reports it as not found.
    @Throws(RpcError::class)
    suspend fun joinStatus(serverId: String, endpoint: String): Pair<MembershipDto?, JoinApplicationDto?> {
        val identity = this.identity
            ?: throw RpcError("GetMembership", 401, "\u5c1a\u672a\u521b\u5efa\u8eab\u4efd")
        val client = ServerClient(endpoint, transport)
        val membershipDto = try {
            membership(client.call("GetMembership", buildJsonObject {
                put("serverId", serverId)
            }, identity))
        } catch (e: RpcError) {
            // Only not-found becomes null. Any other error propagates, and a failure here skips
            // the join application call.
            if (!e.isNotFound) throw e
            null
        }
        val applicationDto = try {
            joinApplication(client.call("GetJoinApplication", buildJsonObject {
                put("serverId", serverId)
            }, identity))
        } catch (e: RpcError) {
            if (!e.isNotFound) throw e
            null
        }
        return membershipDto to applicationDto
    }
}
