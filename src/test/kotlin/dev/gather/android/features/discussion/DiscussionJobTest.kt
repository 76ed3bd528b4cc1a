package dev.gather.android.features.discussion

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.gather.android.AppEnvironment
import dev.gather.android.features.StubBed
import dev.gather.android.features.setAppContent
import dev.gather.android.media.MediaKind
import dev.gather.android.media.OtherPhone
import dev.gather.android.media.photo
import dev.gather.android.media.prepared
import dev.gather.android.session.AppSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Job 17: the organizer (through its coordinator) and a member (through the discussion screen) of an
 * activity: the member is invited into the encrypted group, then they exchange messages and a photo via the group server.
 */
@RunWith(RobolectricTestRunner::class)
class DiscussionJobTest {
    @get:Rule(order = 0)
    val bed = StubBed()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theMemberIsInvitedAndTheyExchangeMessages() {
        val link = bed.inviteLink("hiking", "hiking-welcome")
        val organizer = bed.session().apply { createIdentity() }
        val member = AppSession(OtherPhone(RuntimeEnvironment.getApplication(), "member"), AppEnvironment(bed.server.baseUrl))
            .apply { createIdentity() }
        val (organizerChat, activityId) = runBlocking {
            val group = organizer.joinServer(link)
            val activity = organizer.createActivity(group, "夜读会", System.currentTimeMillis() / 1000 + 86_400, 10, "")
            member.enroll(activity.activityId, member.joinServer(link))
            organizer.acquireDiscussionCoordinator(group, activity, isOrganizer = true) to activity.activityId
        }
        compose.setAppContent { DiscussionRouteScreen(member, "hiking", activityId, onBack = {}) }

        // The member's screen posts its key package; the organizer's poll answers with the invite.
        compose.waitUntil(20_000) { runBlocking { organizerChat.poll() }; shown("已入群") }
        runBlocking { organizerChat.sendText("周六八点地铁站见") }
        compose.waitUntil(10_000) { shown("周六八点地铁站见") }

        compose.onNodeWithTag("discussion.input").performTextInput("收到")
        compose.onNodeWithTag("discussion.send").performClick()
        compose.waitUntil(10_000) { runBlocking { organizerChat.poll() }; organizerChat.messages.size == 2 }
        assertEquals(listOf("周六八点地铁站见" to true, "收到" to false), organizerChat.messages.map { it.text to it.mine })

        // A photo the member attaches is uploaded in the background, then the screen sends it into the discussion.
        val attached = member.mediaUploadManager().start("hiking", activityId, member.prepared(photo(), "image/png", MediaKind.IMAGE))
        compose.waitUntil(30_000) { runBlocking { organizerChat.poll() }; organizerChat.messages.size == 3 }
        assertEquals(listOf(attached.mediaId), organizerChat.messages.last().media.map { it.mediaId })
        member.close()
    }
}
