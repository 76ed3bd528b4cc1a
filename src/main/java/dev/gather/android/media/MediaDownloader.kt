/*
 * Fetches encrypted media through a MediaGateway, keeps the whole ciphertext in the cache per
 * server and media id, and decrypts it chunk by chunk into a plaintext file. imageBitmap decrypts
 * into a temp file, decodes a downsampled Bitmap and then deletes the plaintext, while videoFile
 * decrypts into a cache-provided video file that the caller receives. Both paths go through
 * decryptToFile, which plans chunks from the ref's size and chunk size, gets the ciphertext from
 * ensureCiphertext, and decrypts each chunk at its offset. Partial outputs are deleted on failure,
 * and the public calls run on Dispatchers.IO.
 */
package dev.gather.android.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import dev.gather.core.MediaChunk
import dev.gather.core.mediaChunkPlan
import dev.gather.core.mediaDecryptChunk

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile


import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 下载并解密媒体到临时文件或解码后的 [Bitmap]。
 * 全程不把媒体写入 MediaStore。
 */
class MediaDownloader(private val cache: MediaCache) {

    /** 下载后解码为 Bitmap（图片）；返回前删除临时明文文件。 */
    suspend fun imageBitmap(
        mediaId: String,
        refJson: String,
        serverId: String,
        client: MediaGateway,
        maxDimension: Int = 1024,
    ): Bitmap = withContext(Dispatchers.IO) {
        val ref = decodeMediaRef(refJson, mediaId)
        val tmp = decryptToTemp(mediaId, ref, serverId, client)
        try {
            // A null result means the bounds probe or the decode failed, which is reported as a
            // decode error.
            decodeSampled(tmp, maxDimension)
                ?: throw MediaDownloadException("图片解码失败")
        } finally {
            // Runs on success and failure alike, so the decrypted image never outlives this call.
            cache.delete(tmp)
        }
    }

    /** 下载并解密视频到临时文件。 */
    suspend fun videoFile(
        mediaId: String,
        refJson: String,
        serverId: String,
        client: MediaGateway,
    ): File = withContext(Dispatchers.IO) {
        val ref = decodeMediaRef(refJson, mediaId)
        if (ref.kind != MediaKind.VIDEO) throw MediaDownloadException("不是视频媒体")
        val out = cache.videoTempFile(serverId, mediaId, extensionFor(ref.mime))
        // Clears any leftover file at this path, because decryptToFile writes the plaintext from
        // scratch.
        cache.delete(out)
        decryptToFile(mediaId, ref, serverId, client, out)
        out
    }

    private suspend fun decryptToTemp(
        mediaId: String,
        ref: MediaRefDto,
        serverId: String,
        client: MediaGateway,
    ): File {
        val tmp = cache.imageTempFile()
        // Removes a stale temp file before writing, and the catch below removes a partial one.
        cache.delete(tmp)
        try {
            decryptToFile(mediaId, ref, serverId, client, tmp)
        } catch (t: Throwable) {
            cache.delete(tmp)
            throw t
        }
        return tmp
    }

    private suspend fun decryptToFile(
        mediaId: String,
        ref: MediaRefDto,
        serverId: String,
        client: MediaGateway,
        target: File,
    ) {
        val key = ref.key ?: throw MediaDownloadException("MediaRef 密钥非法")
        val chunks = mediaChunkPlan(ref.sizeBytes.toULong(), ref.chunkSize.toULong())
        val lastCipher = chunks.lastOrNull()
            ?: throw MediaDownloadException("媒体为空")
        // This is the total ciphertext size used to validate the cache: for a last chunk at offset
        // 200 with length 100, the expected length is 300.
        val expectedCipherLen = lastCipher.cipherOffset.toLong() + lastCipher.cipherLen.toLong()
        val cipherFile = ensureCiphertext(
            mediaId,
            ref,
            serverId,
            client,
            expectedCipherLen,
            chunks,
        )
        try {
            RandomAccessFile(cipherFile, "r").use { raf ->
                FileOutputStream(target).use { plainOut ->
                    for (chunk in chunks) {
                        // Rejects chunks too large for a single ByteArray before allocating the
                        // read buffer.
                        val cipherLenInt = chunk.cipherLen.toInt().takeIf {
                            chunk.cipherLen.toULong() <= Int.MAX_VALUE.toULong()
                        } ?: throw MediaDownloadException("媒体分片过大")
                        raf.seek(chunk.cipherOffset.toLong())
                        val bytes = ByteArray(cipherLenInt)
                        raf.readFully(bytes)
                        val plain = try {
                            // The key, media id, plaintext size and chunk index are all passed, so
                            // each chunk is decrypted against its own position.
                            mediaDecryptChunk(
                                key,
                                ref.mediaId,
                                ref.sizeBytes.toULong(),
                                chunk.index,
                                bytes,
                            )
                        } catch (e: Throwable) {
                            throw MediaDownloadException("媒体解密失败", e)
                        }
                        plainOut.write(plain)
                    }
                }
            }
        } catch (e: MediaDownloadException) {
            // MediaDownloadException is rethrown as is, and any other error is wrapped below; both
            // paths first delete the partial plaintext.
            cache.delete(target)
            throw e
        } catch (t: Throwable) {
            cache.delete(target)
            throw MediaDownloadException("媒体读取失败", t)
        }
    }

    /** 缓存中已有完整密文则直接复用，否则分片下载到暂存文件后替换缓存文件。 */
    private suspend fun ensureCiphertext(
        mediaId: String,
        ref: MediaRefDto,
        serverId: String,
        client: MediaGateway,
        expectedCipherLen: Long,
        chunks: List<MediaChunk>,
    ): File {
        val cipherFile = cache.ciphertextFile(serverId, mediaId)
        // A cached file is reused only if its length matches exactly, and any other size triggers
        // a fresh download.
        if (cipherFile.isFile && cipherFile.length() == expectedCipherLen) {
            return cipherFile
        }
        cache.deleteCiphertext(serverId, mediaId)
        val staging = cache.stagingCiphertextFile(serverId, mediaId)
        cache.delete(staging)
        try {
            FileOutputStream(staging).use { out ->
                for (chunk in chunks) {
                    // The end offset is inclusive: a chunk at offset 0 with length 100 requests
                    // bytes 0 through 99.
                    val end = (chunk.cipherOffset + chunk.cipherLen - 1uL).toLong()
                    val bytes = client.download(mediaId, chunk.cipherOffset.toLong(), end)
                    // A short or oversized response aborts the download, so a truncated file never
                    // replaces the cache.
                    if (bytes.size.toLong() != chunk.cipherLen.toLong()) {
                        throw MediaDownloadException("媒体分片读取不完整")
                    }
                    out.write(bytes)
                }
            }
            // The old file is deleted first so the rename can take its place, and a failed rename
            // aborts with the staging file removed.
            if (cipherFile.exists()) cipherFile.delete()
            if (!staging.renameTo(cipherFile)) {
                throw MediaDownloadException("媒体缓存写入失败")
            }
            // Trimming runs after the new file is in place, so the cache can be pruned to its
            // limits.
            cache.trimCiphertext()
            return cipherFile
        } catch (t: Throwable) {
            cache.delete(staging)
            throw t
        }
    }

    private fun decodeSampled(file: File, maxDimension: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var sample = 1
        // The sample size doubles until both sides fit: a 4000x3000 image with a maximum of 1024
        // tries 1, then 2, and stops at 4, giving 1000x750.
        while (opts.outWidth / sample > maxDimension || opts.outHeight / sample > maxDimension) {
            sample *= 2
        }
        val bounds = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(file.absolutePath, bounds)
    }

    /**
     * Unknown MIME types fall back to the mp4 extension.
     */
    private fun extensionFor(mime: String): String = when (mime) {
        "video/mp4" -> "mp4"
        "video/quicktime" -> "mov"
        else -> "mp4"
    }
}
