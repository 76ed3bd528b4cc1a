/*
 * Stand-in for the servers that are not in the repository: the registry, every group's server and
 * the group servers' media gateway, in one small process on loopback with in-memory state, seeded
 * from a JSON file (seed.json beside this file). It reads and writes the JSON that the core's RPC
 * codec carries and checks the Ed25519 request signature (see BRIEF: Contracts).
 *
 * Hosts (base = http://127.0.0.1:PORT):
 *   registry             POST {base}/rpc/{Method}
 *   group server S       POST {base}/s/{S}/rpc/{Method}        (endpoint {base}/s/{S}, as ResolveServer,
 *                                                               SearchServers and invite links hand it out)
 *   media gateway of S   POST   {base}/s/{S}/media/uploads                 create  {activityId, kind, mime, totalSize, mediaId}
 *                        HEAD   {base}/s/{S}/media/uploads/{uploadId}      Upload-Offset / Upload-Length headers
 *                        PATCH  {base}/s/{S}/media/uploads/{uploadId}      Upload-Offset header, body = one chunk; 409 + Upload-Offset on mismatch
 *                        POST   {base}/s/{S}/media/uploads/{uploadId}/complete
 *                        DELETE {base}/s/{S}/media/uploads/{uploadId}
 *                        GET    {base}/s/{S}/media/{mediaId}               Range: bytes=a-b -> 206
 *
 * Outside actors (not part of the app; unsigned, loopback only):
 *   admin console        GET  {base}/admin/s/{S}/applications                       join applications
 *                        POST {base}/admin/s/{S}/applications/{applicationId}/approve
 *                        POST {base}/admin/s/{S}/applications/{applicationId}/reject   body {"reason": "..."} (optional)
 *                        GET  {base}/admin/s/{S}/members                            active members with publicKeyHex
 *                        POST {base}/admin/s/{S}/members/{publicKeyHex}/role        body {"role": "MEMBERSHIP_ROLE_ORGANIZER"}
 *                        POST {base}/admin/s/{S}/login-challenges                   body {"label", "origin", "devicePublicKey" (Base64)} (all optional)
 *                                                                                   -> {challengeId, link}: the link is the console's QR
 *                        GET  {base}/admin/s/{S}/login-challenges/{challengeId}     -> {confirmed, actorRole, device}
 *   e-mail               each code sent by RequestEmailCode is printed to stdout as a "[mail]" line.
 *
 * Start: StubServer.start(port = 0, seed = ...) in-process, or main(port, seedPath) (class StubServerKt).
 */
package dev.gather.stubserver

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class StubServer private constructor(seed: JsonObject, port: Int) {
    private val pool: ExecutorService = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    internal val groups: Map<String, GroupServer> = seed.objects("groups").map(GroupServer::fromSeed).associateBy { it.serverId }
    private val registry = Registry(groups, seed.objects("profiles"))

    val baseUrl: String = "http://127.0.0.1:${http.address.port}"

    /** The endpoint of group server [serverId], as the registry hands it out. */
    fun endpoint(serverId: String): String = "$baseUrl/s/$serverId"

    init {
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes()
            val parts = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
            val host = exchange.requestHeaders.getFirst("Host") ?: baseUrl.removePrefix("http://")
            synchronized(this) { route(exchange.requestMethod, parts, exchange.requestHeaders, body, host) }
        } catch (failure: Fail) {
            Reply(failure.status, failure.message.orEmpty().toByteArray(), failure.headers)
        } catch (error: Exception) {
            error.printStackTrace()
            Reply(500, error.toString().toByteArray())
        }
        println("[stub] ${exchange.requestMethod} ${exchange.requestURI.path} -> ${reply.status}")
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        val length = if (reply.body.isEmpty() || exchange.requestMethod == "HEAD") -1L else reply.body.size.toLong()
        exchange.sendResponseHeaders(reply.status, length)
        exchange.responseBody.use { if (length > 0) it.write(reply.body) }
    }

    private fun route(method: String, parts: List<String>, headers: Headers, body: ByteArray, host: String): Reply {
        if (parts.firstOrNull() == "admin") return admin(method, parts.drop(1), body, host)
        val caller = signer(headers, body)
        if (method == "POST" && parts.size == 2 && parts[0] == "rpc") {
            return json(registry.call(parts[1], Call(params(body), caller, host)))
        }
        if (parts.size < 3 || parts[0] != "s") fail(404, "未知路径")
        val group = groups[parts[1]] ?: fail(404, "小组不存在")
        val rest = parts.drop(2)
        return when {
            method == "POST" && rest.size == 2 && rest[0] == "rpc" -> json(group.call(rest[1], Call(params(body), caller, host)))
            rest.firstOrNull() != "media" -> fail(404, "未知路径")
            method == "POST" && rest == listOf("media", "uploads") -> json(group.createUpload(signed(caller), params(body)))
            rest.size == 3 && rest[1] == "uploads" -> upload(method, group, signed(caller), rest[2], headers, body)
            method == "POST" && rest.size == 4 && rest[1] == "uploads" && rest[3] == "complete" -> json(group.complete(signed(caller), rest[2]))
            method == "GET" && rest.size == 2 -> download(group.blob(signed(caller), rest[1]), headers.getFirst("Range"))
            else -> fail(404, "未知路径")
        }
    }

    private fun upload(method: String, group: GroupServer, caller: String, uploadId: String, headers: Headers, body: ByteArray): Reply =
        when (method) {
            "HEAD" -> group.upload(caller, uploadId).let { Reply(200, headers = mapOf("Upload-Offset" to "${it.offset}", "Upload-Length" to "${it.length}")) }
            "PATCH" -> {
                val offset = headers.getFirst("Upload-Offset")?.toLongOrNull() ?: fail(400, "缺少 Upload-Offset")
                Reply(204, headers = mapOf("Upload-Offset" to "${group.append(caller, uploadId, offset, body)}"))
            }
            "DELETE" -> group.abort(caller, uploadId).let { Reply(204) }
            else -> fail(405, "不支持的方法")
        }

    private fun download(bytes: ByteArray, range: String?): Reply {
        if (range == null) return Reply(200, bytes, mapOf("Content-Type" to "application/octet-stream"))
        val match = Regex("bytes=(\\d+)-(\\d*)").matchEntire(range.trim())
        val start = match?.groupValues?.get(1)?.toLongOrNull() ?: -1
        val end = (match?.groupValues?.get(2)?.toLongOrNull() ?: (bytes.size - 1L)).coerceAtMost(bytes.size - 1L)
        if (start < 0 || start >= bytes.size || end < start) fail(416, "媒体分段请求非法", mapOf("Content-Range" to "bytes */${bytes.size}"))
        return Reply(206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), mapOf("Content-Range" to "bytes $start-$end/${bytes.size}"))
    }

    private fun admin(method: String, parts: List<String>, body: ByteArray, host: String): Reply {
        if (parts.size < 3 || parts[0] != "s") fail(404, "未知路径")
        val group = groups[parts[1]] ?: fail(404, "小组不存在")
        val p = params(body)
        val rest = parts.drop(2)
        return json(
            when {
                method == "GET" && rest == listOf("applications") -> group.applicationsJson()
                method == "POST" && rest.size == 3 && rest[0] == "applications" && rest[2] == "approve" -> group.decide(rest[1], true, "")
                method == "POST" && rest.size == 3 && rest[0] == "applications" && rest[2] == "reject" -> group.decide(rest[1], false, p.str("reason"))
                method == "GET" && rest == listOf("members") -> group.membersJson()
                method == "POST" && rest.size == 3 && rest[0] == "members" && rest[2] == "role" -> group.setRole(rest[1], p.str("role"))
                method == "POST" && rest == listOf("login-challenges") ->
                    group.openChallenge(host, p.str("label"), p.str("origin"), p.str("devicePublicKey"))
                method == "GET" && rest.size == 2 && rest[0] == "login-challenges" -> group.challengeJson(rest[1])
                else -> fail(404, "未知路径")
            },
        )
    }

    /**
     * The caller's public key (lowercase hex) when the request is signed, null when it carries no key.
     * The signature is Ed25519 over utf8(nonce) + '\n' + utf8(timestamp) + '\n' + body, in hex.
     */
    private fun signer(headers: Headers, body: ByteArray): String? {
        val key = headers.getFirst("X-Gather-Public-Key") ?: return null
        val message = "${headers.getFirst("X-Gather-Nonce").orEmpty()}\n${headers.getFirst("X-Gather-Timestamp").orEmpty()}\n".toByteArray() + body
        val valid = runCatching {
            Ed25519Signer().run {
                init(false, Ed25519PublicKeyParameters(unhex(key), 0))
                update(message, 0, message.size)
                verifySignature(unhex(headers.getFirst("X-Gather-Signature").orEmpty()))
            }
        }.getOrDefault(false)
        if (!valid) fail(401, "签名无效")
        return key.lowercase()
    }

    private fun signed(caller: String?): String = caller ?: fail(401, "未签名的请求")

    private fun params(body: ByteArray): JsonObject =
        if (body.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(String(body, Charsets.UTF_8)).jsonObject }.getOrElse { fail(400, "请求不是 JSON object") }

    private fun json(value: JsonObject) = Reply(200, value.toString().toByteArray(), mapOf("Content-Type" to "application/json"))

    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

    companion object {
        private const val SEED_PATH = "stubs/dev/gather/stubserver/seed.json"

        /** seed.json from the class path when it is packaged there, else from the source tree (working directory = repo root). */
        fun defaultSeed(): String =
            StubServer::class.java.getResource("seed.json")?.readText() ?: File(SEED_PATH).readText()

        /** Starts on loopback; port 0 picks a free port. [seed] is the JSON text of a seed file. */
        fun start(port: Int = 0, seed: String = defaultSeed()): StubServer =
            StubServer(Json.parseToJsonElement(seed).jsonObject, port)
    }
}

/** Arguments: [port (default 8080)] [seed path (default seed.json)]. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.let { File(it).readText() } ?: StubServer.defaultSeed())
    println("[stub] registry ${server.baseUrl}  (launch extra REGISTRY_URL)")
    server.groups.values.forEach { group ->
        println("[stub] group ${group.serverId} ${group.name}: ${server.endpoint(group.serverId)}")
        group.invites.forEach { println("[stub]   invite gather://join?server=${group.serverId}&invite=${it.inviteId}&endpoint=${server.endpoint(group.serverId)}") }
    }
    CountDownLatch(1).await()
}

/** A request as the registry or a group server sees it: JSON params, the verified signer (hex) if any, the Host it came to. */
internal class Call(val params: JsonObject, private val caller: String?, val host: String) {
    fun signer(): String = caller ?: fail(401, "未签名的请求")
}

internal class Fail(val status: Int, message: String, val headers: Map<String, String> = emptyMap()) : RuntimeException(message)

internal fun fail(status: Int, message: String, headers: Map<String, String> = emptyMap()): Nothing = throw Fail(status, message, headers)

internal fun now(): Long = System.currentTimeMillis() / 1000

internal fun token(): String = java.util.UUID.randomUUID().toString().replace("-", "").take(12)

internal fun endpoint(host: String, serverId: String): String = "http://$host/s/$serverId"

internal fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

internal fun unhex(text: String): ByteArray {
    require(text.length % 2 == 0) { "hex 长度为奇数" }
    return text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}

internal fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()

internal fun JsonObject.long(key: String): Long = str(key).toLongOrNull() ?: 0L

internal fun JsonObject.int(key: String): Int = str(key).toIntOrNull() ?: 0

internal fun JsonObject.bool(key: String): Boolean = str(key) == "true"

/** Base64 bytes; absent or malformed gives an empty array. */
internal fun JsonObject.bytes(key: String): ByteArray = unb64(str(key))

internal fun unb64(text: String): ByteArray = runCatching { Base64.getDecoder().decode(text) }.getOrDefault(ByteArray(0))

internal fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()

internal fun JsonObject.objects(key: String): List<JsonObject> = (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/**
 * Builds a reply object in proto3's JSON view: Long as a decimal string, ByteArray as Base64,
 * lists as arrays; null values are left out.
 */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { (key, value) -> key to element(value) })

private fun element(value: Any?): JsonElement = when (value) {
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Long -> JsonPrimitive(value.toString())
    is Number -> JsonPrimitive(value)
    is ByteArray -> JsonPrimitive(b64(value))
    is List<*> -> JsonArray(value.map(::element))
    else -> error("不能转成 JSON: $value")
}
