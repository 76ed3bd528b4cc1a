/*
 * Fetches decoded images through MediaDownloader and keeps them in an LRU cache keyed by server,
 * media id and requested size.
 */
package dev.gather.android.media

import android.graphics.Bitmap
import android.util.LruCache

/** 解密并解码媒体缩略图，按 server / media / 尺寸在内存中缓存。 */
class MediaBitmapLoader(private val downloader: MediaDownloader) {
    /**
     * The capacity is 32 MiB measured in bitmap bytes through sizeOf, not in entries.
     */
    private val cache = object : LruCache<String, Bitmap>(32 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    suspend fun load(
        serverId: String,
        item: MediaItemUi,
        gateway: MediaGateway,
        maxDimension: Int,
    ): Bitmap {
        // Each maxDimension gets its own key, so the same media at two sizes is cached twice.
        val key = "$serverId:${item.mediaId}:$maxDimension"
        cache.get(key)?.let { return it }
        return downloader.imageBitmap(item.mediaId, item.refJson, serverId, gateway, maxDimension)
            .also { cache.put(key, it) }
    }

    fun clear() {
        cache.evictAll()
    }
}
