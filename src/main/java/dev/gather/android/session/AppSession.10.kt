package dev.gather.android.session

import dev.gather.android.AppEnvironment
import dev.gather.android.debug.FixtureData
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.PendingJoinDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.model.toHex
import dev.gather.android.networking.JsonProtocol
import dev.gather.android.networking.OkHttpRpcTransport
import dev.gather.android.networking.RegistryClient
import dev.gather.android.networking.RpcError
import dev.gather.android.networking.ServerClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.ByteString.Companion.toByteString

class AppSession(
    private val environment: AppEnvironment,
    private val transport: OkHttpRpcTransport,
    private val registryClient: RegistryClient,
    private val profileCache: ProfileCache,
) {

    // Fetches uncached profiles in batches of 100, then returns the cached ones keyed by hex public key.
    suspend fun loadProfiles(publicKeys: List<ByteArray>): Map<String, GlobalProfileDto> {
        if (environment.fixture) return emptyMap()
        val missing = publicKeys
            .filter { it.isNotEmpty() && profileCache.getByPublicKey(it.toHex()) == null }
            .distinctBy { it.toHex() }
        // At most 100 keys go in each request. For example, 250 missing keys become calls of 100,
        // 100 and 50.
        missing.chunked(100).forEach { keys ->
            val payload =
                buildJsonObject {
                    put(
                        "publicKeys",
                        buildJsonArray {
                            keys.forEach { add(JsonPrimitive(it.toByteString().base64())) }
                        },
                    )
                }
            val response =
                runCatching {
                    registryClient.call("BatchGetProfiles", payload)
                }.getOrNull() ?: return@forEach
            val profiles = response["profiles"] as? JsonArray ?: return@forEach
            // Each entry that fails to decode is dropped on its own, and the rest of the batch is
            // still applied.
            profiles.forEach { element ->
                runCatching {
                    JsonProtocol.json.decodeFromJsonElement(
                        GlobalProfileDto.serializer(),
                        element,
                    )
                }.onSuccess(::applyProfile)
            }
        }
        // The result covers every requested key found in the cache, including ones cached before
        // this call. Keys with no profile are omitted.
        return publicKeys.mapNotNull { key ->
            val hex = key.toHex()
            profileCache.getByPublicKey(hex)?.let { hex to it }
        }.toMap()
    }

    // ---- server ----

    suspend fun serverMembers(context: ServerContextDto): List<MembershipDto> {
        if (environment.fixture) return FixtureData.members
        // Without an identity, no request is made.
        val currentIdentity = identity ?: return emptyList()
        val client = ServerClient(context.endpoint, transport)
        val response =
            client.call(
                "ListMembers",
                buildJsonObject { put("serverId", context.serverId) },
                currentIdentity,
            )
        val members = response["members"] as? JsonArray ?: return emptyList()
        return buildList {
            members.forEach { element ->
                runCatching {
                    JsonProtocol.json.decodeFromJsonElement(MembershipDto.serializer(), element)
                }.onSuccess { add(it) }
            }
        }
    }

    // Uses the explicit endpoint when given, otherwise asks the registry for it.
    private suspend fun resolveEndpoint(
        serverId: String,
        explicit: String,
    ): String {
        if (explicit.isNotBlank()) return explicit
        val response =
            registryClient.call(
                "ResolveServer",
                buildJsonObject { put("serverId", serverId) },
            )
        // The endpoint may sit under "record" or at the top level. toString on a JSON string keeps
        // its quotes, so they are trimmed off.
        val endpoint = ((response["record"] as? JsonObject) ?: response)["endpoint"]
            ?.toString()?.trim('"').orEmpty()
        // A blank or absent endpoint is reported as a 404-coded RpcError.
        if (endpoint.isBlank()) throw RpcError("ResolveServer", 404, "未找到小组地址")
        return endpoint
    }

    private suspend fun serverInfo(
        client: ServerClient,
        serverId: String,
    ): ServerInfoDto {
        val response =
            client.call("ServerInfo", buildJsonObject { put("serverId", serverId) })
        // Three response shapes are accepted: "serverInfo", "server", or the bare object.
        val info = (response["serverInfo"] as? JsonObject)
            ?: (response["server"] as? JsonObject)
            ?: response
        return runCatching {
            JsonProtocol.json.decodeFromJsonElement(ServerInfoDto.serializer(), info)
        }.getOrElse { throw RpcError("ServerInfo", -1, "小组信息格式不正确") }
    }

    private fun upsertServer(context: ServerContextDto) {
        // Any entry with the same serverId is replaced, and the new context goes to the end of the
        // list.
        servers = servers.filterNot { it.serverId == context.serverId } + context
    }

    fun adoptJoinedServer(
        serverId: String,
        endpoint: String,
        info: ServerInfoDto,
        membership: MembershipDto?,
    ) {
        val context =
            ServerContextDto(
                serverId = serverId,
                endpoint = endpoint,
                name = info.name.ifBlank { serverId },
                description = info.description,
                role = membership?.role.orEmpty().ifBlank { "MEMBERSHIP_ROLE_MEMBER" },
                state = "MEMBERSHIP_STATE_ACTIVE",
                joinedAt = System.currentTimeMillis() / 1000,
                invitePolicy = info.invitePolicy,
            )
        upsertServer(context)
        currentServerId = context.serverId
        // Once joined, the server no longer counts as pending.
        pendingJoins = pendingJoins.filterNot { it.serverId == serverId }
        persist()
    }

    fun rememberPendingJoin(
        serverId: String,
        endpoint: String,
        name: String,
    ) {
        // There is at most one pending join per serverId. Resubmitting replaces the entry and
        // refreshes submittedAt, which is in epoch seconds.
        pendingJoins =
            pendingJoins.filterNot { it.serverId == serverId } +
            PendingJoinDto(
                serverId = serverId,
                endpoint = endpoint,
                name = name,
                submittedAt = System.currentTimeMillis() / 1000,
            )
        persist()
    }

    fun clearPendingJoin(serverId: String) {
        pendingJoins = pendingJoins.filterNot { it.serverId == serverId }
        persist()
    }

}
