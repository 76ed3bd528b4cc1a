/*
 * Turns a picked image into avatar bytes by decoding the stream, scaling it down when needed,
 * compressing it to lossy WebP at quality 85 and checking the size limit.
 */
package dev.gather.android.features.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * 头像处理：读取相册选中的图片，最长边缩到 512px 以内，压成 WebP。
 * 结果超过 256 KiB 或图片无法解码时返回 null。
 */
internal object AvatarProcessor {
    private const val MAX_EDGE = 512
    private const val MAX_BYTES = 256 * 1024

    fun process(context: Context, uri: Uri): ByteArray? {
        val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        // The scale is 512 over the longer edge; for example, a 2048×1536 image gives 0.25 and
        // becomes 512×384, and images already within 512 px are kept as they are.
        val scale = MAX_EDGE.toFloat() / maxOf(source.width, source.height)
        val bitmap = if (scale < 1f) {
            // coerceAtLeast(1) stops a very thin image, such as 4000×2, from rounding a side down
            // to zero pixels.
            Bitmap.createScaledBitmap(
                source,
                (source.width * scale).roundToInt().coerceAtLeast(1),
                (source.height * scale).roundToInt().coerceAtLeast(1),
                true,
            )
        } else {
            source
        }
        val out = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, 85, out)) return null
        return out.toByteArray().takeIf { it.size <= MAX_BYTES }
    }
}
