package dev.gather.android.designsystem.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.security.MessageDigest

// アバター画像の bytes を `ImageBitmap` へ decode し、結果をメモ化する。
// 同じ bytes に対しては decode を 1 回に抑える。
//
// キャッシュは bytes の SHA-256 で引く(bytes 配列そのものをキーに持たない)。容量は
// 画像の byte 数を基準にした LRU。
object AvatarCache {
    /**
     * SHA-256 hex → decode 済み Bitmap。
     *
     * 容量は `LruCache` の **サイズベース**(`maxSize` が byte 数、8MiB)。
     * 上限を超えると古いものから退避される。
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        // sizeOf returns the bitmap's byte count, so the 8MiB limit is measured in bytes. For
        // example, a 256x256 ARGB_8888 bitmap is 262,144 bytes, so about 32 of them fit.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * bytes を [ImageBitmap] へ decode する。null / 空 bytes / decode 不能は null。
     * 成功したものはキャッシュして再 decode しない。
     */
    fun decode(bytes: ByteArray?): ImageBitmap? {
        if (bytes == null || bytes.isEmpty()) return null
        // The key is the 64-character lowercase hex of the digest, so equal bytes in different
        // arrays find the same entry.
        val key = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        cache.get(key)?.let { return it.asImageBitmap() }
        // A failed decode is never cached, so undecodable bytes are hashed and decoded again on
        // every call.
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        cache.put(key, decoded)
        return decoded.asImageBitmap()
    }
}
