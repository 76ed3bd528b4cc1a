/*
 * Exercises the group screens against stub servers where "hiking" admits through an invite link
 * and "reading" admits only after an admin approves an application. Sessions are prepared either
 * by bed helpers or by memberOfBoth, which walks the apply, approve, refresh and invite-join path
 * directly on AppSession before any UI is set. Each test then mounts one screen, drives it by tag
 * or text, waits for asynchronous results and checks session state such as currentServer,
 * pendingJoins and servers. The last test checks InviteLinkDto.parse on its own, with no UI.
 */
package dev.gather.android.features.groups

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.gather.android.features.StubBed
import dev.gather.android.features.has
import dev.gather.android.features.hasTag
import dev.gather.android.features.setAppContent
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.ServerRecordDto
import dev.gather.android.session.AppSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 7-11 through the group screens and the AppSession they drive, against the stub servers ("hiking": open; "reading": approval). */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {
    @get:Rule(order = 0)
    val bed = StubBed()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /** A member of "reading" (approved by its admin) and then of "hiking", which is current. */
    private fun memberOfBoth(username: String): AppSession = runBlocking {
        // The steps run in order. The join has to be remembered as pending before the admin
        // approves, so that refreshPendingJoins can turn it into membership. Joining "hiking" last
        // leaves it as the current server, which groupDetailSetsCurrentAndLeaves relies on.
        bed.registered(username).also {
            it.applyToJoin("reading", bed.server.endpoint("reading"), "", "")
            it.rememberPendingJoin("reading", bed.server.endpoint("reading"), "读书会")
            // Approval goes through the bed's admin call, outside any session, as a group admin
            // would.
            bed.admin("s/reading/applications/${applicationId()}/approve", "{}")
            it.refreshPendingJoins()
            it.joinServer(bed.inviteLink("hiking", "hiking-welcome"))
        }
    }

    /**
     * Scans the admin listing's JSON text for every applicationId value and takes the last one,
     * treating the newest application as listed last; last() throws NoSuchElementException if the
     * listing has none.
     */
    private fun applicationId() =
        Regex("\"applicationId\":\"([^\"]+)\"").findAll(bed.admin("s/reading/applications")).last().groupValues[1]

    @Test
    fun homeListsMyGroupsAndTheirUpcomingActivities() {
        val session = bed.member("home_user")
        compose.setAppContent { HomeScreen(session, onJoin = {}, onDiscover = {}, onGroup = {}) }
        // Waiting on the activity title shows that the screen has loaded upcoming activities as
        // well as group names.
        compose.waitUntil(10_000) { compose.has("香山秋季徒步") }
        compose.onNodeWithText("周末徒步").assertExists()
    }

    @Test
    fun discoverFindsPublicGroupsOnly() {
        val session = runBlocking { bed.registered("seeker") }
        var opened: ServerRecordDto? = null
        compose.setAppContent { DiscoverScreen(session, onBack = {}, onGroupClick = { opened = it }) }
        // This first search term matches no public group, so the test waits for the empty-result
        // message.
        compose.onNode(hasSetTextAction()).performTextInput("读书")
        compose.onNodeWithText("搜索").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.has("没有找到公开小组") }

        // Replacement clears the previous term; performTextInput would append to it.
        compose.onNode(hasSetTextAction()).performTextReplacement("周末")
        compose.onNodeWithText("搜索").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.has("周末徒步") }
        // Clicking a result hands its ServerRecordDto to onGroupClick, and its endpoint must equal
        // the stub's address for "hiking".
        compose.onNodeWithText("周末徒步").performScrollTo().performClick()
        assertEquals("hiking", opened?.serverId)
        assertEquals(bed.server.endpoint("hiking"), opened?.endpoint)
    }

    @Test
    fun joinByInviteLink() {
        val session = runBlocking { bed.registered("joiner") }
        var joined = false
        compose.setAppContent {
            // With initialLink set, the screen resolves the link itself and offers the confirm
            // control without any typing.
            JoinGroupScreen(session, onBack = {}, onJoined = { joined = true }, initialLink = bed.inviteLink("hiking", "hiking-welcome"))
        }
        compose.waitUntil(10_000) { compose.hasTag("join.confirm") }
        compose.onNodeWithTag("join.confirm").performScrollTo().performClick()
        compose.waitUntil(10_000) { joined }
        assertEquals("hiking", session.currentServer?.serverId)
        // Joining makes the new group current and marks it active.
        assertTrue(session.currentServer!!.isActive)
    }

    @Test
    fun applicationJoinsOnceTheAdminApproves() {
        val session = runBlocking { bed.registered("applicant") }
        var joined = false
        compose.setAppContent {
            JoinGroupScreen(
                session, onBack = {}, onJoined = { joined = true },
                initialInput = "reading", prefillEndpoint = bed.server.endpoint("reading"),
            )
        }
        compose.waitUntil(10_000) { compose.hasTag("join.apply") }
        // Narrows the match to the editable field inside the application-message container.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("join.applicationMessage")))
            .performTextInput("想一起读书")
        compose.onNodeWithTag("join.apply").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.has("待审批") }
        // After applying, the session holds exactly one pending join, for "reading".
        assertEquals(listOf("reading"), session.pendingJoins.map { it.serverId })

        // The admin approves while the screen is still shown, and only the screen's own polling
        // can notice.
        bed.admin("s/reading/applications/${applicationId()}/approve", "{}")
        // The screen polls every 10 s.
        compose.mainClock.advanceTimeBy(11_000)
        compose.waitUntil(10_000) { joined }
        assertEquals("reading", session.currentServer?.serverId)
        // Once the join completes, the pending entry is removed.
        assertTrue(session.pendingJoins.isEmpty())
    }

    @Test
    fun groupDetailSetsCurrentAndLeaves() {
        val session = memberOfBoth("detail_user")
        assertEquals("hiking", session.currentServer?.serverId)
        var back = false
        compose.setAppContent { GroupDetailScreen(session, "reading", onBack = { back = true }) }
        compose.waitUntil(10_000) { compose.has("位成员") }
        // The assertion follows the click with no wait, so switching the current group has to take
        // effect at once.
        compose.onNodeWithTag("group.setCurrent").performScrollTo().performClick()
        assertEquals("reading", session.currentServer?.serverId)

        // Leaving needs two clicks: the leave action, then the confirmation in its dialog.
        compose.onNodeWithText("退出小组").performScrollTo().performClick()
        compose.onNodeWithText("退出").performClick()
        compose.waitUntil(10_000) { back }
        // The left group is gone from the session's server list, not just deselected.
        assertFalse(session.servers.any { it.serverId == "reading" })
    }

    @Test
    fun groupQrRotatesTheInviteAndIsForbiddenWithoutTheRight() {
        val session = memberOfBoth("inviter")
        // Compose state lets the test switch the same screen to the other group and have it
        // recompose.
        var serverId by mutableStateOf("hiking")
        compose.setAppContent { GroupQrScreen(session, serverId, onBack = {}) }
        compose.waitUntil(10_000) { compose.hasTag("groupQR.regenerate") }
        compose.onNodeWithTag("groupQR.copy").performScrollTo().performClick()
        compose.onNodeWithText("已复制").assertExists()
        compose.onNodeWithTag("groupQR.regenerate").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.has("已轮换邀请码；旧码已失效。") }
        // The link the member joined with no longer joins.
        val other = runBlocking { bed.registered("latecomer") }
        // runCatching turns the expected failure of the old link into a result the test can assert
        // on, instead of a thrown error.
        assertTrue(runCatching { runBlocking { other.joinServer(bed.inviteLink("hiking", "hiking-welcome")) } }.isFailure)

        // "reading" lets only its owner invite.
        serverId = "reading"
        compose.waitUntil(10_000) { compose.has("当前角色不能生成邀请码") }
    }

    @Test
    fun inviteLinksParseFromEveryAcceptedForm() {
        val endpoint = "http://127.0.0.1:8080/s/hiking"
        // The invite value is percent-decoded ("inv%201" becomes "inv 1"), and the URL-encoded
        // endpoint is decoded back to the plain address.
        assertEquals(
            InviteLinkDto("hiking", "inv 1", endpoint),
            InviteLinkDto.parse("gather://join?server=hiking&invite=inv%201&endpoint=${java.net.URLEncoder.encode(endpoint, "UTF-8")}"),
        )
        // The web form with the route inside the fragment parses too, and a missing endpoint
        // becomes "".
        assertEquals(InviteLinkDto("hiking", "i", ""), InviteLinkDto.parse("https://web.example/#/join?server=hiking&invite=i"))
        // Surrounding whitespace, reversed parameter order and a trailing fragment do not change
        // the result.
        assertEquals(InviteLinkDto("hiking", "i", ""), InviteLinkDto.parse("  https://web.example/join?invite=i&server=hiking#top  "))
        // A link with no invite yields null.
        assertNull(InviteLinkDto.parse("gather://join?server=hiking"))
        // A path other than join yields null even when both parameters are present.
        assertNull(InviteLinkDto.parse("gather://checkin?server=hiking&invite=i"))
    }
}
