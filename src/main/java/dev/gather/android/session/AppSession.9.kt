package dev.gather.android.session

import dev.gather.android.AppEnvironment
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.CheckInCodeDto
import dev.gather.android.model.CheckInDto
import dev.gather.android.model.CheckInPeerDto
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.checkIn
import dev.gather.android.model.checkInPeers
import dev.gather.android.model.checkIns
import dev.gather.android.networking.JsonProtocol
import dev.gather.android.networking.OkHttpRpcTransport
import dev.gather.android.networking.RegistryClient
import dev.gather.android.networking.RpcError
import dev.gather.android.networking.ServerClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.ByteString.Companion.toByteString

class AppSession(
    private val environment: AppEnvironment,
    private val transport: OkHttpRpcTransport,
    private val registryClient: RegistryClient,
    private val profileCache: ProfileCache
) {
    suspend fun publishCheckInCodes(activityId: String, codes: List<CheckInCodeDto>, context: ServerContextDto) {
        if (environment.fixture) return
        val identity = getIdentity() ?: throw RpcError("PublishCheckInCodes", 401, "尚未创建身份")
        val serverClient = ServerClient(context.endpoint, transport)
        serverClient.call("PublishCheckInCodes", buildJsonObject {
            put("activityId", activityId)
            put(
                "codes",
                JsonArray(
                    codes.map { code ->
                        buildJsonObject {
                            put("bucket", code.bucket.toString())
                            // Raw hash bytes are sent as Base64 and the bucket as its string form.
                            put("tokenHash", code.tokenHash.toByteString().base64())
                        }
                    }
                )
            )
        }, identity)
    }

    suspend fun createCheckIn(request: JsonObject, context: ServerContextDto): CheckInDto? {
        if (environment.fixture) return null
        val identity = getIdentity() ?: throw RpcError("CreateCheckIn", 401, "尚未创建身份")
        val serverClient = ServerClient(context.endpoint, transport)
        return serverClient.call("CreateCheckIn", request, identity).checkIn()
    }

    suspend fun listCheckIns(activityId: String, context: ServerContextDto): List<CheckInDto> {
        if (environment.fixture) return emptyList()
        // Without an identity the list calls return empty, whereas publishing codes and creating a
        // check-in throw a 401 RpcError.
        val identity = getIdentity() ?: return emptyList()
        val serverClient = ServerClient(context.endpoint, transport)
        val response = serverClient.call("ListCheckIns", buildJsonObject {
            put("activityId", activityId)
        }, identity)
        return response.checkIns()
    }

    suspend fun listCheckInPeers(
        activityId: String,
        tokenHash: ByteArray,
        context: ServerContextDto
    ): List<CheckInPeerDto> {
        if (environment.fixture) return emptyList()
        val identity = getIdentity() ?: return emptyList()
        val serverClient = ServerClient(context.endpoint, transport)
        val response = serverClient.call("ListCheckInPeers", buildJsonObject {
            put("activityId", activityId)
            put("tokenHash", tokenHash.toByteString().base64())
        }, identity)
        return response.checkInPeers()
    }

    suspend fun resolveActivity(activityId: String): Pair<ServerContextDto, ActivityDto> {
        // A blank id fails as not found before any server is contacted.
        if (activityId.isBlank()) throw RpcError("GetActivity", 404, "活动不存在")
        // The current server is tried first, then the other servers; distinctBy keeps one entry
        // per serverId.
        val candidates = buildList {
            getCurrentServer()?.let { add(it) }
            getServers().forEach { server ->
                if (server.serverId != getCurrentServer()?.serverId) add(server)
            }
        }.distinctBy { it.serverId }
        var lastError: Throwable? = null
        // Every candidate server is tried in turn; the last failure decides the error thrown.
        for (context in candidates) {
            try {
                return context to getActivity(activityId, context)
            } catch (error: Throwable) {
                lastError = error
            }
        }
        // An RpcError from the last server is rethrown unchanged. With no candidate servers a 404
        // is raised. Any other failure is wrapped with code -1, keeping the cause.
        throw when (val failure = lastError) {
            is RpcError -> failure
            else -> if (failure == null) RpcError("GetActivity", 404, "活动不在已加入的小组中") else RpcError("GetActivity", -1, "活动定位失败", failure)
        }
    }

    fun profileForUserId(userId: String): GlobalProfileDto? = profileCache.getByUserId(userId)

    suspend fun loadProfilesByUserIds(userIds: List<String>): Map<String, GlobalProfileDto> {
        // Fixture mode answers from the cache alone.
        if (environment.fixture) return userIds.mapNotNull { id -> profileCache.getByUserId(id)?.let { id to it } }.toMap()
        // Blank ids and ids already cached are not requested. Duplicates are removed and the rest
        // is split into batches of 100, so 250 missing ids make three calls of 100, 100 and 50.
        val missing = userIds.filter { it.isNotBlank() && profileCache.getByUserId(it) == null }.distinct().chunked(100)
        for (batch in missing) {
            // A failed batch call, or a response without a profiles array, skips only that batch;
            // the method does not throw.
            val response = runCatching {
                registryClient.call(
                    "BatchGetProfiles",
                    buildJsonObject { put("userIds", JsonArray(batch.map { JsonPrimitive(it) })) }
                )
            }.getOrNull() ?: continue
            val profiles = response["profiles"] as? JsonArray ?: continue
            profiles.forEach { item ->
                val dto = runCatching { JsonProtocol.json.decodeFromJsonElement(GlobalProfileDto.serializer(), item) }.getOrNull()
                if (dto != null) applyProfile(dto)
            }
        }
        // The result is read back from the cache, so ids still uncached are absent and duplicate
        // ids yield one entry.
        return userIds.mapNotNull { id -> profileCache.getByUserId(id)?.let { id to it } }.toMap()
    }

}
