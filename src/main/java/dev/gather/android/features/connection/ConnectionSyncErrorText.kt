/*
 * Turns connection-sync failures into user-facing Chinese text, and separately detects failures
 * that are really cancellations.
 */
package dev.gather.android.features.connection

import dev.gather.android.networking.RpcError

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

object ConnectionSyncErrorText {
    /**
     * Branch order matters: the socket, DNS and SSL subclasses of IOException must come before the
     * IOException branch, or they would all get the generic network message.
     */
    fun message(error: Throwable): String = when (error) {
        is RpcError -> error.userMessage
        is SocketTimeoutException -> "连接服务器超时"
        is UnknownHostException -> "服务器地址无法解析"
        is ConnectException -> "无法连接服务器"
        is SSLException -> "安全连接失败"
        is IOException -> "网络不可用，请稍后重试"
        else -> error.message?.takeIf(String::isNotBlank) ?: "好友同步失败"
    }

    /**
     * A kotlinx coroutine cancellation is this java.util.concurrent type, so it counts; an
     * RpcError counts only with status -1 and a message containing 取消.
     */
    fun isCancellation(error: Throwable): Boolean =
        error is CancellationException ||
            error is RpcError &&
                error.status == -1 &&
                error.message?.contains("取消") == true
}
