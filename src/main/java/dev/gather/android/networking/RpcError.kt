package dev.gather.android.networking

/**
 * A non-2xx server response, or a transport failure (negative [status]).
 */
class RpcError(
    val method: String,
    val status: Int,
    val body: String,
    cause: Throwable? = null,
) : Exception("$method failed ($status)", cause) {

    val isNotFound get() = status == 404
    val isConflict get() = status == 409
    /**
     * 403 counts too, so forbidden and unauthenticated calls get the same flag and the same
     * message.
     */
    val isUnauthorized get() = status == 401 || status == 403

    /** A short, human message, in Chinese. */
    val userMessage: String
        get() = when (status) {
            // Listed codes are matched first; negative statuses only reach the final else branch.
            404 -> "请求的内容不存在"
            409 -> "内容已存在或状态已变化"
            401, 403 -> "没有权限执行此操作"
            429 -> "操作过于频繁，请稍后再试"
            400 -> "请求参数不正确"
            in 500..599 -> "服务器暂时不可用，请稍后重试"
            else -> if (status < 0) "网络不可用，请检查连接后重试" else "请求失败（$status）"
        }
}
