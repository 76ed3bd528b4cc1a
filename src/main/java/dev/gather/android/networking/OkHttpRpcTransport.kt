/*
 * Posts a prepared byte body over OkHttp and returns the status code with the raw response bytes;
 * encoding and decoding are left to the caller.
 */
package dev.gather.android.networking

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 真 OkHttp 传输。OkHttp 只进出字节，不解析业务类型。 */
class OkHttpRpcTransport(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build(),
) : RpcTransport {
    override suspend fun send(
        url: String,
        headers: Map<String, String>,
        body: ByteArray,
    ): RpcResponse = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/protobuf".toMediaType()))
            .apply { headers.forEach { (key, value) -> header(key, value) } }
            .build()
        // The response is closed by use; a non-2xx status is returned, not thrown, and a missing
        // body becomes an empty array.
        client.newCall(request).execute().use { response ->
            RpcResponse(response.code, response.body?.bytes() ?: byteArrayOf())
        }
    }
}
