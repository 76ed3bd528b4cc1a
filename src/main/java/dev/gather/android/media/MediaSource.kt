/*
 * Copies a picked photo or video from a content Uri into a new source file of the media cache,
 * working on the IO dispatcher. The MIME type picks the kind. The bytes are read whole into memory
 * and size-checked, and the display name supplies the original name and extension. Each failed
 * check raises through error() and leaves as a MediaSourceError with the same message.
 */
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
    /** 100 MiB, the largest media the gateway accepts. */
    private const val MAX_MEDIA_BYTES = PendingMediaUpload.MEDIA_MAX_CIPHERTEXT.toInt()

    suspend fun prepare(
        context: Context,
        uri: Uri,
        mediaCache: MediaCache,
    ): PreparedMedia = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        try {
            // A null type becomes empty and is rejected by the else branch.
            val mime = appContext.contentResolver.getType(uri).orEmpty()
            val kind = when {
                mime.startsWith("image/") -> MediaKind.IMAGE
                mime.startsWith("video/") -> MediaKind.VIDEO
                else -> error("只支持照片或视频")
            }
            // The buffer is one byte over the limit, so a larger stream fills it and fails the
            // size check without being read to its end; copyOf keeps only the bytes read.
            val bytes = appContext.contentResolver.openInputStream(uri)?.use { stream ->
                ByteArray(MAX_MEDIA_BYTES + 1).let { buffer ->
                    var offset = 0
                    while (offset < buffer.size) {
                        val read = stream.read(buffer, offset, buffer.size - offset)
                        if (read < 0) break
                        offset += read
                    }
                    buffer.copyOf(offset)
                }
            } ?: error("无法读取所选媒体")
            if (bytes.isEmpty()) error("所选媒体为空")
            if (bytes.size > MAX_MEDIA_BYTES) error("媒体超过 100 MiB 上限")
            val originalName = appContext.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: "media"
            // The extension is the text after the name's last dot, else the MIME subtype:
            // "clip.mov" gives "mov", and "media" with image/png gives "png".
            val file = mediaCache.newSourceFile(originalName.substringAfterLast('.', mime.substringAfter('/')))
            file.writeBytes(bytes)
            val relativePath = mediaCache.sourceRelativePath(file) ?: error("媒体缓存写入失败")
            PreparedMedia(file, relativePath, originalName, mime, kind, bytes.size.toLong())
        } catch (failure: IllegalStateException) {
            // Only IllegalStateException, as raised by error(), is wrapped; I/O or permission
            // errors pass through unchanged.
            throw MediaSourceError(failure.message ?: "附件读取失败", failure)
        }
    }
}
