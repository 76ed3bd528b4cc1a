package dev.gather.android.networking

/**
 * The I/O seam of the client.
 *
 * [send] posts [body] with [headers] to [url] and returns the raw [RpcResponse].
 */
interface RpcTransport {
    /**
     * The status is returned raw; nothing here decides which statuses count as failures.
     */
    suspend fun send(
        url: String,
        headers: Map<String, String>,
        body: ByteArray,
    ): RpcResponse
}
