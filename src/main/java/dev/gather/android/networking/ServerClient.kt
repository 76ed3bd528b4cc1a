package dev.gather.android.networking

import dev.gather.core.Identity
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * The network face of the app. A thin, per-endpoint facade over [RpcClient]:
 * callers only name the method and its JSON request body.
 */
class ServerClient(endpoint: String, transport: RpcTransport) {

    /**
     * Built once and reused by every call, so endpoint and transport stay fixed for this
     * ServerClient's lifetime.
     */
    private val rpc = RpcClient(baseUrl = endpoint, transport = transport)

    /**
     * Call a method with a JSON request payload, optionally on behalf of
     * [identity].
     */
    suspend fun call(
        method: String,
        request: JsonObject = buildJsonObject { },
        identity: Identity? = null,
    ): JsonObject = rpc.call(method, request, identity)
}
