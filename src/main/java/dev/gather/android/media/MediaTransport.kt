package dev.gather.android.media

/** 媒体网关的 HTTP 传输：按方法、URL、请求头与 body 发送，返回状态、小写请求头与 body。 */
interface MediaTransport {
    suspend fun send(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray,
    ): MediaResponse
}
