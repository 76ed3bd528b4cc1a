package dev.gather.android.media

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 选取媒体无法使用时的错误；message 可直接展示。 */
class MediaSourceError(message: String, cause: Throwable? = null) : Exception(message, cause)

/** 把选取的照片 / 视频复制到 [MediaCache] 的源文件目录，供后台上传读取。 */
object MediaSource {
    suspend fun prepare(
        context: Context,
        uri: Uri,
        mediaCache: MediaCache,
    ): PreparedMedia = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri).orEmpty()
        val kind = when {
            mime.startsWith("image/") -> MediaKind.IMAGE
            mime.startsWith("video/") -> MediaKind.VIDEO
            else -> throw MediaSourceError("只支持照片或视频")
        }
        // Falls back to "media" when the query returns no cursor, no row, or a null name.
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull() ?: "media"
        val file = mediaCache.newSourceFile(name.substringAfterLast('.', mime.substringAfter('/')))
        try {
            val input = resolver.openInputStream(uri) ?: throw MediaSourceError("无法读取所选媒体")
            // Copies at most one byte past the limit, so an oversized file is caught without
            // reading all of it.
            val copied = input.use { stream ->
                file.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (total <= PendingMediaUpload.MEDIA_MAX_CIPHERTEXT) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        total += read
                    }
                    total
                }
            }
            if (copied <= 0L) throw MediaSourceError("所选媒体为空")
            if (copied > PendingMediaUpload.MEDIA_MAX_CIPHERTEXT) throw MediaSourceError("媒体超过 100 MiB 上限")
            val relativePath = mediaCache.sourceRelativePath(file) ?: throw MediaSourceError("媒体缓存写入失败")
            PreparedMedia(file, relativePath, name, mime, kind, copied)
        } catch (error: Throwable) {
            mediaCache.delete(file)
            if (error is MediaSourceError) throw error
            throw MediaSourceError("附件读取失败", error)
        }
    }
}
