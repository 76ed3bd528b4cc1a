/*
 * Lays out on-disk media storage: cached ciphertext grouped by server, temporary video and image
 * files under the cache directory, and source files under the no-backup files directory. Ids pass
 * through safe before becoming path parts, so each server and media pair always names the same
 * file. A .part staging name sits beside each final .bin name, and trimCiphertext counts both when
 * enforcing its byte limit. Source files are stored by paths relative to the source root, which
 * sourceRelativePath produces and sourceFile resolves back.
 */
package dev.gather.android.media

import android.content.Context

import java.io.File
import java.util.UUID

class MediaCache(context: Context) {
    private val appContext: Context = context.applicationContext
    private val cipherRoot = File(appContext.cacheDir, "Gather/Media/ciphertext")
    private val tempRoot = File(appContext.cacheDir, "Gather/Media/tmp")
    private val sourceRoot = File(appContext.noBackupFilesDir, "Gather/Media/source")

    init {
        cipherRoot.mkdirs()
        tempRoot.mkdirs()
        sourceRoot.mkdirs()
    }

    /**
     * Creates the server folder on every call, even for read-only uses such as ciphertextSize.
     */
    fun ciphertextFile(serverId: String, mediaId: String): File =
        File(cipherRoot, safe(serverId)).also { it.mkdirs() }.let { File(it, "${safe(mediaId)}.bin") }

    fun ciphertextSize(serverId: String, mediaId: String): Long? =
        ciphertextFile(serverId, mediaId).takeIf { it.isFile }?.length()

    fun stagingCiphertextFile(serverId: String, mediaId: String): File =
        File(cipherRoot, safe(serverId)).also { it.mkdirs() }.let { File(it, "${safe(mediaId)}.part") }

    fun newSourceFile(suffix: String): File {
        sourceRoot.mkdirs()
        // For example, ".mp4!" becomes "mp4", and a suffix with no letters or digits becomes
        // "bin".
        val cleanSuffix = suffix.filter { it.isLetterOrDigit() }.take(12).ifBlank { "bin" }
        return File(sourceRoot, "${UUID.randomUUID()}.$cleanSuffix")
    }

    fun sourceRelativePath(file: File): String? {
        // The trailing separator stops a sibling folder whose name starts with "source" from
        // matching, and canonical paths resolve ".." so outside files give null.
        val rootPath = sourceRoot.canonicalPath + File.separator
        val filePath = file.canonicalPath
        if (!filePath.startsWith(rootPath)) return null
        return filePath.removePrefix(rootPath)
    }

    fun sourceFile(relativePath: String): File = File(sourceRoot, relativePath)

    fun videoTempFile(serverId: String, mediaId: String, extension: String): File {
        tempRoot.mkdirs()
        // Unlike imageTempFile, repeating the same ids and extension returns the same file.
        val cleanExtension = extension.filter { it.isLetterOrDigit() }.take(8).ifBlank { "bin" }
        return File(tempRoot, "${safe(serverId)}-${safe(mediaId)}.$cleanExtension")
    }

    fun imageTempFile(): File {
        tempRoot.mkdirs()
        return File(tempRoot, "${UUID.randomUUID()}.img")
    }

    fun delete(file: File?) {
        if (file == null) return
        runCatching { file.delete() }
    }

    fun deleteCiphertext(serverId: String, mediaId: String) {
        delete(ciphertextFile(serverId, mediaId))
        delete(stagingCiphertextFile(serverId, mediaId))
    }

    // Removes the least recently modified files first until the total size fits the limit.
    fun trimCiphertext(maxBytes: Long = MAX_CIPHERTEXT_BYTES) {
        val files = cipherRoot.walkTopDown()
            .filter { it.isFile }
            .mapNotNull { file -> runCatching { Triple(file, file.length(), file.lastModified()) }.getOrNull() }
            .toList()
        // Example with a 500 byte limit: files of 300 (oldest) and 400 bytes total 700; deleting
        // the 300 leaves 400, so no further files go, and a failed delete subtracts nothing.
        var total = files.sumOf { it.second }
        if (total <= maxBytes) return
        files.sortedBy { it.third }.forEach { (file, size, _) ->
            if (total > maxBytes && removeFile(file)) total -= size
        }
    }

    fun ensureSourceExists(relativePath: String): File? =
        sourceFile(relativePath).takeIf { it.isFile && it.length() > 0 }

    fun clearTemporary() {
        tempRoot.deleteRecursively()
        tempRoot.mkdirs()
    }

    private fun removeFile(file: File): Boolean =
        runCatching { file.delete() }.getOrDefault(false)

    companion object {
        const val MAX_CIPHERTEXT_BYTES = 500L * 1024 * 1024
    }

    /**
     * For example, "a/b" becomes "a_b"; because results are cut to 96 characters, distinct ids can
     * share one name.
     */
    private fun safe(value: String): String =
        value.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }
            .joinToString("")
            .take(96)
            .ifBlank { "unknown" }
}
