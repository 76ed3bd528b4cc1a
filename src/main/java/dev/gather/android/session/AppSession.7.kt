package dev.gather.android.session

import dev.gather.android.AppEnvironment
import dev.gather.android.debug.FixtureData
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.EnrollmentDto
import dev.gather.android.model.ServerConfigDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.model.activities
import dev.gather.android.model.activity
import dev.gather.android.model.enrollments
import dev.gather.android.networking.JsonProtocol
import dev.gather.android.networking.OkHttpRpcTransport
import dev.gather.android.networking.RpcError
import dev.gather.android.networking.ServerClient
import dev.gather.core.Identity
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AppSession(
    private val environment: AppEnvironment,
    private val transport: OkHttpRpcTransport,
) {
    suspend fun leaveServer(context: ServerContextDto) {
        // Without an identity, leaving does nothing and raises no error.
        val identity = identity ?: return
        ServerClient(context.endpoint, transport).call(
            "LeaveServer",
            buildJsonObject { put("serverId", context.serverId) },
            identity,
        )
        // Local state changes only after the call returns. If the call throws, the server stays
        // listed and nothing is persisted.
        servers = servers.filterNot { it.serverId == context.serverId }
        serverConfigs = serverConfigs - context.serverId
        // The current selection is cleared only when it pointed at the server being left.
        if (currentServerId == context.serverId) currentServerId = null
        persist()
    }

    suspend fun serverInfo(context: ServerContextDto): ServerInfoDto {
        if (environment.fixture) return FixtureData.serverInfo
        return serverInfo(
            ServerClient(resolveEndpoint(context.serverId, context.endpoint), transport),
            context.serverId,
        )
    }

    // Without a known config for the server, creating activities is allowed.
    fun canCreateActivity(context: ServerContextDto): Boolean =
        context.isOwner || context.role == "MEMBERSHIP_ROLE_ORGANIZER" ||
            (serverConfigs[context.serverId]?.anyoneCanOrganize ?: true)

    suspend fun refreshServerConfig(context: ServerContextDto): ServerConfigDto? {
        // Fixture mode caches a permissive config without any network call.
        if (environment.fixture) {
            val fixtureConfig = ServerConfigDto(anyoneCanOrganize = true)
            serverConfigs = serverConfigs + (context.serverId to fixtureConfig)
            return fixtureConfig
        }
        return try {
            // Without an identity no request is made; the cached config is dropped and null is
            // returned.
            val identity = this.identity ?: run {
                serverConfigs = serverConfigs - context.serverId
                return null
            }
            val client = ServerClient(
                resolveEndpoint(context.serverId, context.endpoint),
                transport,
            )
            val value = client.call(
                "GetServerConfig",
                buildJsonObject { put("serverId", context.serverId) },
                identity,
            )
            val config = runCatching {
                JsonProtocol.json.decodeFromJsonElement(ServerConfigDto.serializer(), value)
            }.getOrNull()
            // A response that does not decode as ServerConfigDto is treated like a failure, and
            // the cache entry is removed.
            if (config == null) {
                serverConfigs = serverConfigs - context.serverId
                null
            } else {
                serverConfigs = serverConfigs + (context.serverId to config)
                config
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            serverConfigs = serverConfigs - context.serverId
            null
        }
    }

    suspend fun listActivities(context: ServerContextDto): List<ActivityDto> {
        if (environment.fixture) return FixtureData.activities
        val identity = identity ?: return emptyList()
        // Each returned activity is stamped with the context's name as serverName.
        return ServerClient(context.endpoint, transport).call(
            "ListActivities",
            buildJsonObject {
                put("serverId", context.serverId)
                put("state", 0)
            },
            identity,
        ).activities().map { it.copy(serverName = context.name) }
    }

    suspend fun getActivity(activityId: String, context: ServerContextDto): ActivityDto {
        if (environment.fixture) {
            return FixtureData.activities.firstOrNull { it.activityId == activityId }
                ?: throw RpcError("GetActivity", 404, "活动不存在")
        }
        // A missing identity throws a 401 RpcError here, while the list calls return an empty list
        // instead.
        val identity = identity ?: throw RpcError("GetActivity", 401, "尚未创建身份")
        return ServerClient(context.endpoint, transport).call(
            "GetActivity",
            buildJsonObject { put("activityId", activityId) },
            identity,
        ).activity()?.copy(serverName = context.name)
            ?: throw RpcError("GetActivity", -1, "活动响应格式不正确")
    }

    suspend fun enrollments(activityId: String, context: ServerContextDto): List<EnrollmentDto> {
        if (environment.fixture) return FixtureData.enrollments
        val identity = identity ?: return emptyList()
        return ServerClient(context.endpoint, transport).call(
            "ListEnrollments",
            buildJsonObject { put("activityId", activityId) },
            identity,
        ).enrollments()
    }

}
