/*
 * Encodes a method name and JSON request into protobuf bytes with rpcEncode, signs them when an
 * identity is given, posts them to endpoint/rpc/method through the transport, and turns the reply
 * back into a JsonObject with rpcDecode. Every failure surfaces as RpcError with the method and a
 * status, where -1 marks a local encode, transport or decode failure.
 */
package dev.gather.android.networking

import android.util.Log
import dev.gather.core.Identity
import dev.gather.core.rpcDecode
import dev.gather.core.rpcEncode
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

class RpcClient(
    private val baseUrl: String,
    private val transport: RpcTransport = OkHttpRpcTransport(),
) {
    val endpoint = baseUrl.trimEnd('/')

    suspend fun call(
        method: String,
        request: JsonObject = buildJsonObject { },
        identity: Identity? = null,
    ): JsonObject {
        require(endpoint.isNotBlank()) { "RPC base URL 不能为空" }
        val requestBytes = try {
            rpcEncode(method, request.toString())
        } catch (e: Exception) {
            throw RpcError(method, -1, "请求编码失败：${e.message}", e)
        }
        val headers = buildMap {
            put("Content-Type", "application/protobuf")
            // The signature covers the exact encoded bytes, and a retry reuses these headers,
            // including the same nonce and timestamp.
            identity?.let { putAll(RequestSigner.headers(it, requestBytes)) }
        }
        val attempts = if (method in RETRYABLE_READS) 2 else 1
        var lastError: Throwable? = null
        repeat(attempts) { attempt ->
            try {
                val response = try {
                    transport.send("$endpoint/rpc/$method", headers, requestBytes)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("gather.rpc", "$method transport failed: ${e.javaClass.simpleName}")
                    throw RpcError(method, -1, "网络不可用", e)
                }
                return decodeResponse(method, response)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                lastError = e
                // 只在传输失败或 5xx 时重试
                if (attempt + 1 >= attempts || e !is RpcError || (e.status >= 0 && e.status < 500)) throw e
            }
        }
        throw lastError ?: RpcError(method, -1, "请求失败", null)
    }

    private fun decodeResponse(method: String, response: RpcResponse): JsonObject {
        if (response.status !in 200..299) {
            // For a non-2xx reply, the raw body, read as UTF-8 text, becomes the error message.
            throw RpcError(method, response.status, String(response.body, Charsets.UTF_8), null)
        }
        val jsonText = try {
            rpcDecode(method, response.body)
        } catch (e: Exception) {
            throw RpcError(method, -1, "响应解码失败：${e.message}", e)
        }
        return JsonProtocol.json.parseToJsonElement(jsonText) as? JsonObject
            ?: throw RpcError(method, -1, "响应不是 JSON object", null)
    }

    companion object {
        private val RETRYABLE_READS = setOf(
            "GetProfile",
            "BatchGetProfiles",
            "SearchProfiles",
            "ResolveServer",
            "SearchServers",
            "ServerInfo",
            "Handshake",
            "ListMembers",
            "GetMembership",
            "GetJoinApplication",
            "GetActivity",
            "ListActivities",
            "ListEnrollments",
            "ListDiscussion",
            "ListMedia",
            "ListCheckIns",
            "ListCheckInPeers",
            "GetServerConfig",
            "ListConnections",
        )
    }
}

/**
 * The key lookup runs inside runCatching, so this returns null when the key is absent or when the
 * value is not an object.
 */
fun JsonObject.obj(key: String): JsonObject? = runCatching { getValue(key) as? JsonObject }.getOrNull()
