/*
 * Covers media download in two ways. One test uploads a generated photo through the session's
 * upload manager, waits for the upload to finish and opens the viewer dialog on the resulting
 * reference. The other runs MediaClient against a hand-written socket server that closes each
 * connection after one reply, and checks that a second download still succeeds after the first
 * connection is gone.
 */
package dev.gather.android.features.media

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import dev.gather.android.features.StubBed
import dev.gather.android.features.setAppContent
import dev.gather.android.media.MediaClient
import dev.gather.android.media.MediaKind
import dev.gather.android.media.awaitUploaded
import dev.gather.android.media.mediaItemFromRef
import dev.gather.android.media.photo
import dev.gather.android.media.prepared
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** Job 18: the viewer downloads, decrypts and shows an uploaded photo, and closes. */
@RunWith(RobolectricTestRunner::class)
class MediaViewerJobTest {
    @get:Rule(order = 0)
    val bed = StubBed()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun theViewerShowsAnUploadedPhoto() {
        val session = bed.session().apply { createIdentity() }
        val group = runBlocking { session.joinServer(bed.inviteLink("hiking", "hiking-welcome")) }
        val pending = session.mediaUploadManager().start("hiking", "act-hiking-1", session.prepared(photo(), "image/png", MediaKind.IMAGE))
        // start returns a pending entry at once; awaitUploaded suspends until that media ID is
        // uploaded and yields its mediaRef.
        val uploaded = runBlocking { session.awaitUploaded(pending.mediaId) }
        var closed = false

        compose.setAppContent {
            // The !! relies on mediaItemFromRef producing an item from a freshly uploaded
            // reference, since it can return null.
            MediaViewerDialog(session, group, mediaItemFromRef(uploaded.mediaId, uploaded.mediaRef)!!, onDismiss = { closed = true })
        }
        // The image description appears only once the viewer has downloaded and decrypted the
        // photo.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("图片媒体").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("关闭").performClick()
        assertTrue(closed)
    }

    @Test
    fun aDownloadGoesThroughAfterTheServerClosedTheIdleConnection() {
        // The server answers once on each connection and then closes it, as it does after an idle pause.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val firstClosed = CountDownLatch(1)
        thread(isDaemon = true) {
            // Two accepts, one for each download.
            repeat(2) {
                server.accept().use { socket ->
                    val request = socket.getInputStream().bufferedReader()
                    // Reads header lines up to the blank line; isNullOrEmpty also ends the loop if
                    // the stream closes first.
                    while (!request.readLine().isNullOrEmpty()) Unit
                    // A 3-byte body, "abc", sent as partial content; use{} closes the socket right
                    // after.
                    socket.getOutputStream().write("HTTP/1.1 206 Partial Content\r\nContent-Length: 3\r\n\r\nabc".toByteArray())
                }
                firstClosed.countDown()
            }
        }
        val client = MediaClient("http://127.0.0.1:${server.localPort}", bed.session().apply { createIdentity() }.identity!!)

        runBlocking { client.download("photo", 0, 2) }
        // The latch has a count of 1, so this returns once the first connection is closed and the
        // second download cannot reuse it.
        firstClosed.await()
        // Getting "abc" back shows the client opened a new connection and passed the body through
        // unchanged.
        assertEquals("abc", runBlocking { client.download("photo", 0, 2) }.decodeToString())
        server.close()
    }
}
