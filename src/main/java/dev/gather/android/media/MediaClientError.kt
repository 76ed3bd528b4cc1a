/*
 * Wraps a failed media request in one exception carrying the rpc or HTTP method, the HTTP status
 * and, for 409, the server's resume offset. From the status it derives a log message, a retry flag
 * and UI text that never repeats the body.
 */
package dev.gather.android.media

/** 可分类的媒体网络错误：展示安全文案，保留 HTTP 状态、rpc 方法与服务器返回的真实续传偏移。 */
class MediaClientError(
    val method: String,
    /** HTTP 状态码；0 表示没有可用的 HTTP 状态。 */
    val status: Int,
    body: String = "",
    /** 服务器返回的真实 upload offset（409 时提供）。 */
    val actualOffset: Long? = null,
    cause: Throwable? = null,
) : Exception(buildMessage(method, status, body), cause) {
    /** 是否为可稍后自动重试的失败。 */
    val isRetryable: Boolean get() = status == 0 || status == 408 || status == 429 || status >= 500

    /** UI 可展示的安全文案，不回显响应 body（可能含请求细节）。 */
    val userMessage: String
        get() =
            when (status) {
                400 -> "媒体请求参数不正确"
                401, 403 -> "没有权限访问该媒体或邀请已失效"
                404 -> "媒体或上传会话不存在"
                409 -> "上传进度冲突，正在重新同步"
                413 -> "媒体超过 100 MiB 上限"
                416 -> "媒体分段请求非法"
                in 500..599 -> "媒体服务暂时不可用，请稍后重试"
                in Int.MIN_VALUE..0 -> "网络不可用，请稍后重试"
                else -> "媒体请求失败（$status）"
            }

    /**
     * buildMessage lives in the companion because it runs inside the superclass constructor call,
     * before the instance exists.
     */
    private companion object {
        fun buildMessage(
            method: String,
            status: Int,
            body: String,
        ): String =
            buildString {
                append(method)
                if (status != 0) append(" ($status)")
                // For example, ("PATCH", 409, a long body) gives "PATCH (409): " followed by the
                // first 240 characters, while status 0 with a blank body gives just "PATCH".
                if (body.isNotBlank()) append(": ${body.take(240)}")
            }
    }
}
