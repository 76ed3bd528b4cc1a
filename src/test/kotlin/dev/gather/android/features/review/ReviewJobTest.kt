/*
 * Opens the review screen for a stub activity, starts a background photo upload for that activity
 * and waits until the screen shows it. It then checks that the server lists exactly that one media
 * item and that the upload queue for the activity is empty. Opening the listed item's wrappedRef
 * with the session and decoding it gives back the same media ID, so this member can read the key
 * wrapped for recipients.
 */
package dev.gather.android.features.review

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import dev.gather.android.features.StubBed
import dev.gather.android.features.setAppContent
import dev.gather.android.media.MediaKind
import dev.gather.android.media.decodeMediaRef
import dev.gather.android.media.photo
import dev.gather.android.media.prepared
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 19: a photo uploaded from the review space is published there, its key wrapped for the recipients. */
@RunWith(RobolectricTestRunner::class)
class ReviewJobTest {
    @get:Rule(order = 0)
    val bed = StubBed()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun anUploadedPhotoIsPublishedToTheReviewSpace() {
        val session = bed.session().apply { createIdentity() }
        val group = runBlocking { session.joinServer(bed.inviteLink("hiking", "hiking-welcome")) }
        compose.setAppContent { ReviewRouteScreen(session, "hiking", "act-hiking-1", onBack = {}) }
        // Waiting for the empty state first means the later wait sees the new upload arrive.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("还没有媒体").fetchSemanticsNodes().isNotEmpty() }

        val pending = session.mediaUploadManager().start("hiking", "act-hiking-1", session.prepared(photo(), "image/png", MediaKind.IMAGE))
        compose.waitUntil(30_000) { compose.onAllNodesWithText("回顾上传").fetchSemanticsNodes().isNotEmpty() }

        // single() throws if the listing holds zero items or more than one.
        val listed = runBlocking { session.listReviewMedia("act-hiking-1", group) }.single()
        assertEquals(pending.mediaId, listed.mediaId)
        assertEquals(pending.mediaId, decodeMediaRef(session.openReviewRef(listed.wrappedRef), pending.mediaId).mediaId)
        // After publishing, no upload is left pending for the activity.
        assertEquals(emptyList<Any>(), session.mediaUploadManager().pending("act-hiking-1"))
    }
}
