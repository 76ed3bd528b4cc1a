package dev.gather.android.media

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import dev.gather.android.session.AppSession
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.delay

/**
 * A second phone in the same test process: the app's preferences and files under their own names,
 * so a second AppSession keeps its own identity, store and media.
 */
class OtherPhone(base: Context, private val name: String) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this

    override fun getSharedPreferences(prefs: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("$name.$prefs", mode)

    override fun getNoBackupFilesDir(): File = File(super.getNoBackupFilesDir(), name).apply { mkdirs() }

    override fun getCacheDir(): File = File(super.getCacheDir(), name).apply { mkdirs() }

    override fun getFilesDir(): File = File(super.getFilesDir(), name).apply { mkdirs() }
}

/** A picked photo or video as MediaSource leaves it: a source file in the session's media cache. */
fun AppSession.prepared(bytes: ByteArray, mime: String, kind: Int): PreparedMedia {
    val cache = mediaCache()
    val file = cache.newSourceFile(mime.substringAfter('/')).apply { writeBytes(bytes) }
    return PreparedMedia(file, cache.sourceRelativePath(file)!!, file.name, mime, kind, bytes.size.toLong())
}

/** Waits (up to 30 s) until the background upload's record reads uploaded. */
suspend fun AppSession.awaitUploaded(mediaId: String): PendingMediaUpload {
    repeat(300) {
        mediaUploadStore().get(mediaId)?.takeIf { it.isUploaded }?.let { return it }
        delay(100)
    }
    error("upload $mediaId did not finish: ${mediaUploadStore().get(mediaId)}")
}

/** A small real PNG photo. */
fun photo(): ByteArray = ByteArrayOutputStream().also { out ->
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", out)
}.toByteArray()
