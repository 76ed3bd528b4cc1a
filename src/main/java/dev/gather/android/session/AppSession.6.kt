package dev.gather.android.session

import dev.gather.android.AppEnvironment
import dev.gather.android.debug.FixtureData
import dev.gather.android.model.GroupInviteDto
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.JoinApplicationDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.ServerRecordDto
import dev.gather.android.model.joinApplication
import dev.gather.android.model.membership
import dev.gather.android.networking.JsonProtocol
import dev.gather.android.networking.OkHttpRpcTransport
import dev.gather.android.networking.RegistryClient
import dev.gather.android.networking.RpcError
import dev.gather.android.networking.ServerClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

class AppSession(
    private val environment: AppEnvironment,
    private val transport: OkHttpRpcTransport = OkHttpRpcTransport(),
    private val registryClient: RegistryClient = RegistryClient(),
) {
    suspend fun applyToJoin(link: InviteLinkDto, message: String): Pair<MembershipDto?, JoinApplicationDto?> {
        val endpoint = resolveEndpoint(link.serverId, link.endpoint)
        return applyToJoin(link.serverId, endpoint, link.inviteId, message)
    }

    suspend fun applyToJoin(
        serverId: String,
        endpoint: String,
        inviteId: String,
        message: String,
    ): Pair<MembershipDto?, JoinApplicationDto?> {
        // No identity means a 401 is thrown before any network call.
        val identity = getIdentity() ?: throw RpcError("ApplyToJoin", 401, "尚未创建身份")
        val client = ServerClient(endpoint, transport)
        val result = client.call(
            "ApplyToJoin",
            buildJsonObject {
                put("serverId", serverId)
                // A blank invite id is left out of the request rather than sent empty.
                if (inviteId.isNotBlank()) {
                    put("inviteId", inviteId)
                }
                put("message", message)
            },
            identity,
        )
        // Either side of the pair may be null, depending on what the server returned.
        return result.membership() to result.joinApplication()
    }

    suspend fun joinServer(text: String): ServerContextDto {
        val identity = getIdentity() ?: throw RpcError("JoinServer", 401, "尚未创建身份")
        val (invite, information) = previewInvite(text)
        val endpoint = resolveEndpoint(invite.serverId, invite.endpoint)
        val client = ServerClient(endpoint, transport)
        val result = client.call(
            "JoinServer",
            buildJsonObject {
                put("serverId", invite.serverId)
                put("inviteId", invite.inviteId)
            },
            identity,
        )
        val membership = result.membership()
        // When the response has no membership, role and state default to member and active, the
        // name falls back to the server id, and joinedAt is local time in seconds.
        val context = ServerContextDto(
            serverId = invite.serverId,
            endpoint = endpoint,
            name = information.name.ifBlank { invite.serverId },
            description = information.description,
            role = membership?.role.orEmpty().ifBlank { "MEMBERSHIP_ROLE_MEMBER" },
            membershipState = membership?.state.orEmpty().ifBlank { "MEMBERSHIP_STATE_ACTIVE" },
            joinedAt = System.currentTimeMillis() / 1000,
            invitePolicy = information.invitePolicy,
        )
        // Upsert and select the server before persisting, so one save stores both changes.
        upsertServer(context)
        setCurrentServerId(context.serverId)
        persist()
        return context
    }

    suspend fun searchServers(query: String): List<ServerRecordDto> {
        // Fixture mode returns canned results before the blank-query check, so even an empty query
        // gets them.
        if (environment.fixture) return FixtureData.searchResults()
        val trimmed = query.trim()
        // A blank query returns empty without any registry call.
        if (trimmed.isEmpty()) return emptyList()
        val result = registryClient.call(
            "SearchServers",
            buildJsonObject {
                put("query", trimmed)
                put("limit", 20)
            },
        )
        // A missing or non-array "records" field yields an empty list.
        val records = result["records"] as? JsonArray ?: return emptyList()
        // Records that fail to decode are dropped silently rather than failing the whole search.
        return records.mapNotNull { element ->
            runCatching { JsonProtocol.json.decodeFromJsonElement<ServerRecordDto>(element) }.getOrNull()
        }
    }

    suspend fun createInvite(context: ServerContextDto): String = createInviteDetails(context).url

    suspend fun createInviteDetails(context: ServerContextDto): CreatedInvite = inviteDetails(context, false)

    suspend fun rotateInviteDetails(context: ServerContextDto): CreatedInvite = inviteDetails(context, true)

    private suspend fun inviteDetails(context: ServerContextDto, rotate: Boolean): CreatedInvite {
        if (environment.fixture) {
            if (environment.fixtureState == "forbidden") {
                throw RpcError("CreateInvite", 403, "当前角色不能生成邀请码")
            }
            val invite = GroupInviteDto(
                if (rotate) "fixture-invite-2" else "fixture-invite",
                context.serverId,
                0L,
                0,
                0,
            )
            return CreatedInvite(invite, invite.url(context.endpoint))
        }
        val identity = getIdentity() ?: throw RpcError("CreateInvite", 401, "尚未创建身份")
        val endpoint = resolveEndpoint(context.serverId, context.endpoint)
        val client = ServerClient(endpoint, transport)
        val result = client.call(
            if (rotate) "RotateInvite" else "CreateInvite",
            buildJsonObject {
                put("serverId", context.serverId)
                // Only creation sends a type; a rotate request carries just the server id.
                if (!rotate) {
                    put("type", "INVITE_TYPE_LINK")
                }
            },
            identity,
        )
        // A response that fails to decode as an invite is reported as error code -1 under the
        // "CreateInvite" name, even when rotating.
        val invite = runCatching { JsonProtocol.json.decodeFromJsonElement<GroupInviteDto>(result) }.getOrNull()
            ?: throw RpcError("CreateInvite", -1, "邀请响应格式不正确")
        // Fall back to the requested server when the response leaves the id blank.
        val normalized = invite.copy(serverId = invite.serverId.ifBlank { context.serverId })
        // The link uses the resolved endpoint, while the fixture path uses context.endpoint as
        // stored.
        return CreatedInvite(normalized, normalized.url(endpoint))
    }
}
