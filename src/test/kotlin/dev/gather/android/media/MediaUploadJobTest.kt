/*
 * Starts a background video upload while offline, then interrupts a direct upload attempt after
 * its first chunk. Restoring the network lets the queued work finish from the offset stored by
 * that attempt. The offline state is set through the Robolectric ConnectivityManager shadow. The
 * direct MediaUploader run shares the session's upload store and cache with the background work.
 * The test ends by checking the notification channel and by downloading the video and comparing
 * its bytes with the source.
 */
package dev.gather.android.media

import android.app.NotificationManager
import android.net.ConnectivityManager
import dev.gather.android.features.StubBed
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 20: a background upload under WorkManager, with its notification, resumed after the network dropped. */
@RunWith(RobolectricTestRunner::class)
class MediaUploadJobTest {
    @get:Rule
    val bed = StubBed()

    @Test
    fun anInterruptedUploadResumesInTheBackground() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val session = bed.session().apply { createIdentity() }
        val group = session.joinServer(bed.inviteLink("hiking", "hiking-welcome"))
        // Seeded random bytes, so every run uploads the same content.
        val video = Random(20).nextBytes(2 * 1_048_576 + 1_000)
        // Offline: the queued work waits for the network.
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        // Kept so the same network can be restored after the interrupted attempt.
        val online = manager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val pending = session.mediaUploadManager().start("hiking", "act-hiking-1", session.prepared(video, "video/mp4", MediaKind.VIDEO))

        // A first attempt loses the connection after its first chunk.
        var patches = 0
        val dropping = object : MediaTransport {
            val real = OkHttpMediaTransport()
            override suspend fun send(method: String, url: String, headers: Map<String, String>, body: ByteArray): MediaResponse {
                // The first PATCH goes through (patches becomes 1); the second and every later one
                // throw.
                if (method == "PATCH" && ++patches > 1) throw IOException("连接中断")
                return real.send(method, url, headers, body)
            }
        }
        // runCatching swallows the IOException from the second PATCH; only the stored offset
        // matters here.
        runCatching { MediaUploader(session.mediaUploadStore(), session.mediaCache()).upload(pending, MediaClient(group.endpoint, session.identity!!, dropping)) }
        // One chunk's ciphertext is its plaintext plus 16 bytes, so this offset means exactly the
        // first chunk was recorded.
        assertEquals(PendingMediaUpload.MEDIA_CHUNK_SIZE + 16, session.mediaUploadStore().get(pending.mediaId)!!.receivedOffset)

        connectivity.setActiveNetworkInfo(online)
        // Polls the store every 100 ms for up to 30 s until the WorkManager job marks the record
        // uploaded.
        val uploaded = session.awaitUploaded(pending.mediaId)

        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("gather.media.upload"))
        val file = session.mediaDownloader().videoFile(uploaded.mediaId, uploaded.mediaRef, "hiking", session.mediaGateway(group))
        // The downloaded and decrypted file must match the source byte for byte.
        assertArrayEquals(video, file.readBytes())
    }
}
