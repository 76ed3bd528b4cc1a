package dev.gather.android.media

/** 可显示的媒体上传失败错误；[retryable] 决定后台任务是否稍后重试。 */
class MediaUploadException(
    message: String,
    val retryable: Boolean = false,
    cause: Throwable? = null,
) : Exception(message, cause)
