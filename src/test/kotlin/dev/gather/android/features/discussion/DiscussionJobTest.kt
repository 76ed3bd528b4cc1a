package dev.gather.android.features.discussion

import dev.gather.android.AppEnvironment
import dev.gather.android.features.StubBed
import dev.gather.android.media.OtherPhone
import dev.gather.android.session.AppSession
import dev.gather.core.DiscussionStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 17: an organizer and a member of the activity exchange encrypted messages through the group server. */
@RunWith(RobolectricTestRunner::class)
class DiscussionJobTest {
    @get:Rule
    val bed = StubBed()

    @Test
    fun organizerInvitesTheMemberAndTheyExchangeMessages() = runBlocking {
        val link = bed.inviteLink("hiking", "hiking-welcome")
        val organizer = bed.session().apply { createIdentity() }
        val member = AppSession(OtherPhone(RuntimeEnvironment.getApplication(), "member"), AppEnvironment(bed.server.baseUrl))
            .apply { createIdentity() }
        val organizerGroup = organizer.joinServer(link)
        val memberGroup = member.joinServer(link)
        val activity = organizer.createActivity(organizerGroup, "夜读会", System.currentTimeMillis() / 1000 + 86_400, 10, "")
        member.enroll(activity.activityId, memberGroup)

        val organizerChat = organizer.acquireDiscussionCoordinator(organizerGroup, activity, isOrganizer = true)
        val memberChat = member.acquireDiscussionCoordinator(memberGroup, member.getActivity(activity.activityId, memberGroup), isOrganizer = false)
        // The member posts its key package, the organizer's poll answers with the invite, the member's next poll joins.
        for (round in 1..5) {
            memberChat.poll()
            organizerChat.poll()
            if (memberChat.status == DiscussionStatus.ACTIVE) break
        }
        assertEquals(DiscussionStatus.ACTIVE, organizerChat.status)
        assertEquals(DiscussionStatus.ACTIVE, memberChat.status)

        organizerChat.sendText("周六八点地铁站见")
        memberChat.poll()
        memberChat.sendText("收到")
        organizerChat.poll()

        assertNull(memberChat.error)
        assertEquals(listOf("周六八点地铁站见" to false, "收到" to true), memberChat.messages.map { it.text to it.mine })
        assertEquals(listOf("周六八点地铁站见" to true, "收到" to false), organizerChat.messages.map { it.text to it.mine })
        member.close()
    }
}
