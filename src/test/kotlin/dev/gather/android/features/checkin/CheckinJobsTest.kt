/*
 * Runs check-in with one organizer and several members of the stub hiking group, each holding its
 * own CheckinCoordinator. The organizer's coordinator, started on an ongoing activity, holds the
 * current code in qr. Members submit that code either through CheckinScreen or directly, and the
 * organizer's refresh then lists who checked in. The tests close the coordinators themselves;
 * StubBed closes the sessions.
 */
package dev.gather.android.features.checkin

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import dev.gather.android.features.StubBed
import dev.gather.android.features.connection.ConnectionStatus
import dev.gather.android.features.has
import dev.gather.android.features.setAppContent
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.toHex
import dev.gather.android.session.AppSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 15 through CheckinScreen and the CheckinCoordinator it drives, against the stub "hiking" group. */
@RunWith(RobolectricTestRunner::class)
class CheckinJobsTest {
    @get:Rule(order = 0)
    val bed = StubBed()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /** An ongoing activity of [organizer] and the organizer's coordinator, started: its code is published. */
    private fun ongoing(organizer: AppSession): Pair<ActivityDto, CheckinCoordinator> = runBlocking {
        // Sessions from bed.member have joined a server, so the !! holds.
        val context = organizer.currentServer!!
        // Starts now with capacity 0; the state is then moved straight to ongoing.
        val created = organizer.createActivity(context, "签到测试", System.currentTimeMillis() / 1000, 0, "")
        organizer.updateActivityState(context, created, "ACTIVITY_STATE_ONGOING")
        // Read again after the state change, so the coordinator gets the ongoing activity rather
        // than the copy createActivity returned.
        val activity = organizer.getActivity(created.activityId, context)
        activity to CheckinCoordinator(organizer, context, activity).also { it.start() }
    }

    /** [member] checks in to [activity] with [desk]'s current code through its own coordinator. */
    private fun checkIn(member: AppSession, activity: ActivityDto, desk: CheckinCoordinator) =
        CheckinCoordinator(member, member.currentServer!!, activity).apply {
            // The member's own coordinator starts and submits the desk's current code, then is
            // closed at once.
            runBlocking { start(); submitCode(desk.qr!!.code) }
            close()
        }

    private fun assertOnlyCheckedIn(desk: CheckinCoordinator, member: AppSession) {
        runBlocking { desk.refresh() }
        // Compares hex public keys, so the list must hold exactly this member and nobody else.
        assertEquals(listOf(member.identity!!.publicKeyHex()), desk.checkIns.map { it.userPublicKey.toHex() })
    }

    @Test
    fun organizerShowsTheRotatingCodeAndAMemberChecksInWithIt() {
        val organizer = bed.member("organizer")
        val (activity, desk) = ongoing(organizer)
        assertEquals(CheckinPhase.Organizer, desk.phase)
        val code = desk.qr!!.code
        assertTrue(desk.qr!!.payload.startsWith("gather://checkin?"))

        val member = bed.member("member")
        compose.setAppContent { CheckinScreen(member, "hiking", activity.activityId, onBack = {}, onScan = {}) }
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("checkin.code").fetchSemanticsNodes().isNotEmpty() }
        // Typed in lowercase, so the screen must accept the code regardless of case.
        compose.onNodeWithTag("checkin.code").performTextInput(code.lowercase())
        compose.onNodeWithTag("checkin.submit").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.has("签到成功") }

        assertOnlyCheckedIn(desk, member)
        desk.close()
    }

    @Test
    fun aScannedCodeHandedInByTheRouteChecksInAtOnce() {
        val organizer = bed.member("organizer")
        val (activity, desk) = ongoing(organizer)
        val member = bed.member("scanned")
        // The code and its bucket (as a Long) are handed to the screen the way a scanned link
        // would pass them; autoSubmit checks in without a tap.
        val qr = desk.qr!!
        compose.setAppContent {
            CheckinScreen(member, "hiking", activity.activityId, onBack = {}, onScan = {}, initialCode = qr.code, initialBucket = qr.bucket.toLong(), autoSubmit = true)
        }
        compose.waitUntil(10_000) { compose.has("签到成功") }
        assertOnlyCheckedIn(desk, member)
        desk.close()
    }

    @Test
    fun aCheckInMadeOfflineIsQueuedAndReplayedOnce() {
        val organizer = bed.member("organizer")
        val (activity, desk) = ongoing(organizer)
        val member = bed.member("offline")
        val context = member.currentServer!!

        // Points this coordinator at localhost port 1, where nothing normally listens, so the
        // submit cannot reach the server.
        val offline = CheckinCoordinator(member, context.copy(endpoint = "http://127.0.0.1:1/s/hiking"), activity)
        runBlocking {
            offline.start()
            offline.submitCode(desk.qr!!.code)
        }
        // The coordinator still reports checked in and keeps the unsent submission queued.
        assertEquals(CheckinPhase.CheckedIn, offline.phase)
        assertEquals(1, offline.pendingCount)
        offline.close()

        // A new coordinator with the real endpoint replays the queue on start, leaving nothing
        // pending and exactly one check-in at the desk.
        val online = CheckinCoordinator(member, context, activity)
        runBlocking { online.start() }
        assertEquals(0, online.pendingCount)
        assertOnlyCheckedIn(desk, member)
        online.close()
        desk.close()
    }

    @Test
    fun checkedInMembersSeeEachOtherAndAddAFriendFromPeers() {
        val organizer = bed.member("organizer")
        val (activity, desk) = ongoing(organizer)
        val a = bed.member("peer_a")
        val b = bed.member("peer_b")
        // Both check in before a's screen opens, so b appears there as a peer.
        checkIn(b, activity, desk)
        checkIn(a, activity, desk)

        compose.setAppContent { CheckinScreen(a, "hiking", activity.activityId, onBack = {}, onScan = {}) }
        // Each peer row's add-friend button is tagged with that peer's public key in hex.
        val tag = "checkin.addFriend.${b.identity!!.publicKeyHex()}"
        compose.waitUntil(10_000) { compose.has("peer_b") && compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { compose.has("加好友") }
        compose.onNodeWithTag(tag).performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.has("等待确认") }

        // a's coordinator holds the request as outgoing; b sees it as incoming only after a
        // refresh.
        val request = a.connectionCoordinator.view(b.profile!!.userId)
        assertNotNull(request)
        assertEquals(ConnectionStatus.Outgoing, request!!.status)
        runBlocking { b.connectionCoordinator.refresh() }
        assertEquals(ConnectionStatus.Incoming, b.connectionCoordinator.view(a.profile!!.userId)?.status)
        desk.close()
    }

    @Test
    fun theOrganizersCheckInListShowsConnectionsAlreadyMade() {
        val organizer = bed.member("organizer")
        val (activity, desk) = ongoing(organizer)
        val b = bed.member("peer_b")
        checkIn(b, activity, desk)
        // The organizer starts a face-to-face connection with b before opening the screen, so the
        // list must already show it waiting for confirmation.
        runBlocking { organizer.connectionCoordinator.prepareFaceToFace(b.profile!!.userId, b.profile!!.publicKey) }

        compose.setAppContent { CheckinScreen(organizer, "hiking", activity.activityId, onBack = {}, onScan = {}) }
        compose.waitUntil(10_000) { compose.has("peer_b") }
        assertTrue(compose.has("等待确认"))
        desk.close()
    }
}
