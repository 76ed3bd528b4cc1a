package dev.gather.android.networking

/** A raw HTTP response from the server. */
data class RpcResponse(val status: Int, val body: ByteArray)
