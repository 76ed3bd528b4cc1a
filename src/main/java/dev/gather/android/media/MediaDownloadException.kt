package dev.gather.android.media

/** 可显示的媒体下载失败错误。 */
class MediaDownloadException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
