// Stand-in for Compose's Android-only android.graphics.Bitmap.asImageBitmap() (the desktop
// artifacts convert only Skia bitmaps): copies the Android bitmap's pixels into a Skia bitmap.
@file:JvmName("AndroidImageBitmap")

package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    // An ARGB int in little-endian byte order is B, G, R, A.
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(pixels)
    val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    val skia = org.jetbrains.skia.Bitmap()
    skia.allocPixels(info)
    skia.installPixels(bytes.array())
    return skia.asComposeImageBitmap()
}
