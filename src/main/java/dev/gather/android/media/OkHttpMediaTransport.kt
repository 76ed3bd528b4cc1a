package dev.gather.android.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/** OkHttp-backed [MediaTransport]. */
class OkHttpMediaTransport(
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build(),
) : MediaTransport {
    // OkHttp checks a pooled connection fully only before a request that is not a GET, so a GET may
    // go out on one the server closed while idle; such a GET is tried again on a fresh connection.
    private val downloadClient = client.newBuilder().retryOnConnectionFailure(true).build()

    override suspend fun send(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray,
    ): MediaResponse = withContext(Dispatchers.IO) {
        val verb = method.uppercase()
        val contentType = headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
        // Without a Content-Type header, the body is sent as application/octet-stream.
        val mediaType = contentType?.value?.toMediaType() ?: "application/octet-stream".toMediaType()
        // OkHttp rejects a body on GET and HEAD and requires one for POST, PUT and PATCH, so only
        // those three verbs carry it.
        val requestBody = when (verb) {
            "PUT", "POST", "PATCH" -> body.toRequestBody(mediaType)
            else -> null
        }
        val builder = Request.Builder().url(url).method(verb, requestBody)
        for ((k, v) in headers) {
            // Content-Type is only sent along with a request body.
            if (k.equals("Content-Type", ignoreCase = true) && requestBody == null) continue
            builder.header(k, v)
        }
        (if (verb == "GET") downloadClient else client).newCall(builder.build()).execute().use { response ->
            val map = mutableMapOf<String, String>()
            // Header names are lowercased, and only the first value of a repeated header is kept.
            response.headers.toMultimap().forEach { (k, v) -> map[k.lowercase()] = v.firstOrNull().orEmpty() }
            MediaResponse(response.code, map, response.body?.bytes() ?: ByteArray(0))
        }
    }
}
