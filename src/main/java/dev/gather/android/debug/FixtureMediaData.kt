/*
 * Builds in-memory debug media for a discussion screen: three labelled PNG images, each encrypted
 * as one chunk under its own fresh key, plus a video entry that has a media ref but no stored
 * bytes. The items list and the messages both point at these fixtures by mediaId, and the fake
 * gateway answers downloads by slicing the stored ciphertext. Upload calls throw, and abort does
 * nothing. Everything is built lazily on first use, and rendering needs the Android graphics
 * classes.
 */
package dev.gather.android.debug

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import dev.gather.android.features.discussion.DiscussionUiMessage
import dev.gather.android.media.MediaGateway
import dev.gather.android.media.MediaItemUi
import dev.gather.android.media.UploadHead
import dev.gather.android.media.UploadSession
import dev.gather.core.DiscussionMedia
import dev.gather.core.makeMediaRef
import dev.gather.core.mediaEncryptChunk
import dev.gather.core.mediaNewKey
import java.io.ByteArrayOutputStream
import java.util.UUID

internal object FixtureMediaData {
    /**
     * The first six characters of a random UUID make the ids unique per process, giving ids such
     * as fixture-media-3f2a9c-1.
     */
    private val epoch: String = UUID.randomUUID().toString().take(6)

    internal val fixtures: List<Fixture> by lazy {
        listOf(
            fixture("fixture-media-$epoch-1", "山野晨光", 0xFFE8F3EE.toInt()),
            fixture("fixture-media-$epoch-2", "溪谷", 0xFFEAF1F7.toInt()),
            fixture("fixture-media-$epoch-3", "同场", 0xFFF5EDE2.toInt()),
        )
    }

    /**
     * The video id never appears in fixtures, so a download request for it reaches the "fixture
     * media missing" error.
     */
    private val videoItem: MediaItemUi by lazy {
        val key = mediaNewKey()
        val ref = makeMediaRef(
            "fixture-video-$epoch",
            key,
            "video/mp4",
            3u,
            1024u,
            1024u,
        )
        MediaItemUi(
            mediaId = "fixture-video-$epoch",
            refJson = ref,
            mime = "video/mp4",
            kind = 3,
            plaintextSize = 1024L,
            chunkSize = 1024L,
        )
    }

    /**
     * The plaintext size is the ciphertext length minus 16, so a 5000-byte ciphertext is reported
     * as 4984 bytes.
     */
    val items: List<MediaItemUi> by lazy {
        fixtures.map {
            MediaItemUi(
                mediaId = it.mediaId,
                refJson = it.ref,
                mime = it.mime,
                kind = 1,
                plaintextSize = it.ciphertext.size.toLong() - 16,
                chunkSize = 1024L,
            )
        } + videoItem
    }

    /**
     * Timestamps are epoch seconds taken at each call: the first message is 120 seconds old and
     * the second is 60, so the image message sorts first.
     */
    fun messages(): List<DiscussionUiMessage> =
        listOf(
            DiscussionUiMessage(
                "fixture-media-message",
                ByteArray(0),
                System.currentTimeMillis() / 1000L - 120L,
                "今天的光很好，发几张同场照片。",
                fixtures.map { it.discussion },
                true,
            ),
            DiscussionUiMessage(
                "fixture-media-message-2",
                ByteArray(0),
                System.currentTimeMillis() / 1000L - 60L,
                "视频也传上来了。",
                listOf(
                    DiscussionMedia(mediaId = videoItem.mediaId, mediaRef = videoItem.refJson),
                ),
                true,
            ),
        )

    fun gateway(): MediaGateway = object : MediaGateway {
        override suspend fun createUpload(
            activityId: String,
            kind: Int,
            mime: String,
            totalSize: Long,
            mediaId: String,
        ): UploadSession = error("fixture upload disabled")

        override suspend fun head(uploadId: String): UploadHead = error("fixture upload disabled")

        override suspend fun append(uploadId: String, offset: Long, ciphertext: ByteArray): Long =
            error("fixture upload disabled")

        override suspend fun complete(uploadId: String): String = error("fixture upload disabled")

        override suspend fun abort(uploadId: String) = Unit

        // The end offset is inclusive, hence the +1: start 0 and end 1023 return 1024 bytes. A
        // range past the array end throws from copyOfRange.
        override suspend fun download(mediaId: String, start: Long, endInclusive: Long): ByteArray {
            val fixture = fixtures.firstOrNull { it.mediaId == mediaId } ?: error("fixture media missing")
            return fixture.ciphertext.copyOfRange(start.toInt(), endInclusive.toInt() + 1)
        }
    }

    private fun fixture(mediaId: String, label: String, color: Int): Fixture {
        val png = render(label, color)
        val key = mediaNewKey()
        // The whole PNG is encrypted as chunk 0, with its own length as the total size.
        val cipher = mediaEncryptChunk(key, mediaId, png.size.toULong(), 0u, png)
        val ref = makeMediaRef(
            mediaId,
            key,
            "image/png",
            1u,
            png.size.toULong(),
            png.size.toULong().coerceAtLeast(1uL),
        )
        return Fixture(
            mediaId = mediaId,
            ref = ref,
            discussion = DiscussionMedia(mediaId = mediaId, mediaRef = ref),
            image = true,
            ciphertext = cipher,
            mime = "image/png",
        )
    }

    private fun render(label: String, color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(420, 300, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(color)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 34f
            this.color = Color.rgb(31, 41, 51)
        }
        canvas.drawText(label, 28f, 150f, paint)
        paint.textSize = 18f
        canvas.drawText("Gather · fixture", 28f, 190f, paint)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // The bitmap is recycled only after compress has written every byte to the stream.
        bitmap.recycle()
        return out.toByteArray()
    }

    internal data class Fixture(
        val mediaId: String,
        val ref: String,
        val discussion: DiscussionMedia,
        val image: Boolean,
        val ciphertext: ByteArray,
        val mime: String,
    )
}
