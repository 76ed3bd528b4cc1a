/*
 * Talks to a media gateway over HTTP for resumable uploads and ranged downloads. Every call builds
 * its URL from the trimmed base and encoded path pieces, signs the exact body bytes, sends them
 * through the transport and turns any non-success reply into MediaClientError. append, head,
 * complete and abort need the uploadId that createUpload returns. createUpload and complete go
 * through rpcEncode and rpcDecode: JSON goes into protobuf on the way out, and protobuf comes back
 * as JSON on the way in.
 */
package dev.gather.android.media

import dev.gather.android.networking.JsonProtocol
import dev.gather.android.networking.RequestSigner
import dev.gather.core.Identity
import dev.gather.core.rpcDecode
import dev.gather.core.rpcEncode
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 媒体网关 REST 客户端。请求与响应以 protobuf 经 rpc 编解码得到，
 * 并委托 [RequestSigner] 为每个请求生成签名头。
 */
class MediaClient(
    baseUrl: String,
    private val identity: Identity,
    private val transport: MediaTransport = OkHttpMediaTransport(),
) : MediaGateway {
    /**
     * Trailing slashes are stripped because mediaURL adds its own '/' before each piece. For
     * example, "B//" becomes "B", which gives "B/media/uploads" instead of a doubled slash.
     */
    private val baseURL: String = baseUrl.trimEnd('/')

    override suspend fun createUpload(
        activityId: String,
        kind: Int,
        mime: String,
        totalSize: Long,
        mediaId: String,
    ): UploadSession {
        val request =
            buildJsonObject {
                put("activityId", activityId)
                put("kind", kind)
                put("mime", mime)
                // The size is sent as a string, and the reply's uploadLength and uploadOffset are
                // read back as strings and parsed, so 64-bit sizes travel as text in both
                // directions.
                put("totalSize", totalSize.toString())
                put("mediaId", mediaId)
            }
        val body = encode("CreateMediaUpload", request)
        val url = mediaURL("media", "uploads")
        // The signature covers the encoded protobuf bytes, not the JSON text. Content-Type is
        // added on the right of "+", so it replaces any header with the same key from the signer.
        val headers = signedHeaders(body) + ("Content-Type" to "application/protobuf")
        val reply = transport.send("POST", url, headers, body)
        ensureSuccess("CreateMediaUpload", reply)
        val json = decodeObject("CreateMediaUpload", reply.body)
        // A missing uploadId becomes "" and missing numbers become 0. The mediaId is the caller's
        // argument echoed back, not a value read from the reply.
        return UploadSession(
            json.string("uploadId").orEmpty(),
            mediaId,
            json.string("uploadLength")?.toLongOrNull() ?: 0,
            json.string("uploadOffset")?.toLongOrNull() ?: 0,
        )
    }

    override suspend fun head(uploadId: String): UploadHead {
        val url = mediaURL("media", "uploads", uploadId)
        // HEAD has no body, so the signature is made over an empty array. If a header is missing,
        // the offset or length reported is 0.
        val headers = signedHeaders(ByteArray(0))
        val reply = transport.send("HEAD", url, headers, ByteArray(0))
        ensureSuccess("HEAD", reply)
        return UploadHead(
            offset = reply.header("upload-offset")?.toLongOrNull() ?: 0,
            length = reply.header("upload-length")?.toLongOrNull() ?: 0,
        )
    }

    override suspend fun append(
        uploadId: String,
        offset: Long,
        ciphertext: ByteArray,
    ): Long {
        val url = mediaURL("media", "uploads", uploadId)
        val headers =
            signedHeaders(ciphertext) +
                mapOf(
                    "Content-Type" to "application/octet-stream",
                    "Upload-Offset" to "$offset",
                )
        val reply = transport.send("PATCH", url, headers, ciphertext)
        // 409 is checked before ensureSuccess so the error carries the server's real
        // upload-offset, which lets the caller resume from there. ensureSuccess would report only
        // the status.
        if (reply.status == 409) {
            throw MediaClientError(
                method = "PATCH",
                status = 409,
                body = reply.body.toString(Charsets.UTF_8),
                actualOffset = reply.header("upload-offset")?.toLongOrNull(),
            )
        }
        ensureSuccess("PATCH", reply)
        // The server's offset is preferred. Without the header, the new offset is computed
        // locally, for example offset 1000 plus 500 bytes gives 1500.
        return reply.header("upload-offset")?.toLongOrNull() ?: (offset + ciphertext.size)
    }

    override suspend fun complete(uploadId: String): String {
        val url = mediaURL("media", "uploads", uploadId, "complete")
        val headers = signedHeaders(ByteArray(0))
        val reply = transport.send("POST", url, headers, ByteArray(0))
        ensureSuccess("UploadMedia", reply)
        return decodeObject("UploadMedia", reply.body).string("mediaId").orEmpty()
    }

    override suspend fun abort(uploadId: String) {
        // A blank id means there is no session to delete, so no request is sent.
        if (uploadId.isBlank()) return
        val url = mediaURL("media", "uploads", uploadId)
        val headers = signedHeaders(ByteArray(0))
        val reply = transport.send("DELETE", url, headers, ByteArray(0))
        if (reply.status == 404) return // 会话已不在，视为已中止
        ensureSuccess("DELETE", reply)
    }

    override suspend fun download(
        mediaId: String,
        start: Long,
        endInclusive: Long,
    ): ByteArray {
        // A negative start or a reversed range throws IllegalArgumentException. The end is
        // inclusive, so start 0 and end 1023 give "bytes=0-1023", which is 1024 bytes.
        require(start >= 0 && endInclusive >= start)
        val url = mediaURL("media", mediaId)
        val baseHeaders = signedHeaders(ByteArray(0))
        val headers = baseHeaders + mapOf("Range" to "bytes=$start-$endInclusive")
        val reply = transport.send("GET", url, headers, ByteArray(0))
        // Under HTTP, 200 means the server sent the whole resource instead of the range. Both 200
        // and 206 bodies are returned as-is, so the result can be longer than requested.
        if (reply.status != 200 && reply.status != 206) {
            throw MediaClientError(
                "GET",
                reply.status,
                reply.body.toString(Charsets.UTF_8),
            )
        }
        return reply.body
    }

    /**
     * Every request, body or not, gets its headers here, from the identity and the exact bytes
     * being sent.
     */
    private fun signedHeaders(body: ByteArray): Map<String, String> = RequestSigner.headers(identity, body)

    // ---- rpc 编解码 ----

    private fun encode(
        method: String,
        request: JsonObject,
    ): ByteArray =
        runCatching { rpcEncode(method, request.toString()) }
            .getOrElse { throw MediaClientError(method, 0, "请求编码失败", cause = it) }

    private fun decodeObject(
        method: String,
        body: ByteArray,
    ): JsonObject {
        // Decoding happens in two stages, protobuf to JSON text and then text to an object. Each
        // failure is wrapped with status 0, so callers only ever see MediaClientError, and
        // isRetryable counts these as retryable.
        val jsonText =
            runCatching { rpcDecode(method, body) }
                .getOrElse { throw MediaClientError(method, 0, "响应解码失败", cause = it) }
        return runCatching { JsonProtocol.json.parseToJsonElement(jsonText).jsonObject }
            .getOrElse { throw MediaClientError(method, 0, "响应格式不正确", cause = it) }
    }

    private fun ensureSuccess(
        method: String,
        reply: MediaResponse,
    ) {
        // Any status outside 2xx fails, and the reply body is decoded as UTF-8 into the error
        // message.
        if (reply.status !in 200..299) {
            throw MediaClientError(method, reply.status, reply.body.toString(Charsets.UTF_8))
        }
    }

    /** baseURL 拼接并对各路径分量 URL 编码（勿预编码，否则百分号被再编一次）。 */
    private fun mediaURL(vararg components: String): String =
        buildString {
            append(baseURL)
            for (component in components) {
                append('/')
                // Each piece is form-encoded on its own, so "a/b" becomes "a%2Fb" and an id cannot
                // add path segments.
                append(URLEncoder.encode(component, "UTF-8"))
            }
        }

    /**
     * Returns null when the key is absent or holds an object or array, because the jsonPrimitive
     * failure is caught. Callers then fall back to "" or 0.
     */
    private fun JsonObject.string(key: String): String? = runCatching { this[key]?.jsonPrimitive?.content }.getOrNull()
}
