/*
 * Drives ScanScreen end to end under Robolectric against the StubBed's stub server, with the
 * scanned text either passed in as initialPayload or typed into the manual field by the type
 * helper. Each test builds the sessions and server-side state it needs, then waits up to 10 s for
 * a confirm tag and clicks it. It then checks either the arguments the screen hands to its
 * callbacks or the state the stub server reports afterwards. checkinPayload produces a live
 * check-in code by acting as an organizer through CheckinCoordinator.
 */
package dev.gather.android.features.scan

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dev.gather.android.features.StubBed
import dev.gather.android.features.checkin.CheckinCoordinator
import dev.gather.android.features.connection.ConnectionStatus
import dev.gather.android.features.has
import dev.gather.android.features.hasTag
import dev.gather.android.features.setAppContent
import dev.gather.android.session.AppSession
import dev.gather.core.identityQrPayload
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 25 through ScanScreen (no camera here: a payload handed in by the route, or typed), against the stub "hiking" group. */
@RunWith(RobolectricTestRunner::class)
class ScanJobsTest {
    /**
     * Order 0 makes the bed the outer rule, so it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0)
    val bed = StubBed()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /** The check-in QR payload of a new ongoing activity organized by [organizer]. */
    private fun checkinPayload(organizer: AppSession): String = runBlocking {
        // The organizer's current server; the first test expects its serverId to read "hiking".
        val context = organizer.currentServer!!
        // The start time is passed in seconds, from the wall clock in milliseconds divided by
        // 1000.
        val created = organizer.createActivity(context, "扫码签到", System.currentTimeMillis() / 1000, 0, "")
        organizer.updateActivityState(context, created, "ACTIVITY_STATE_ONGOING")
        // The coordinator gets the activity as re-read after the state change, not the value
        // returned by createActivity.
        CheckinCoordinator(organizer, context, organizer.getActivity(created.activityId, context)).run {
            // start() must run before qr is read; qr is still read after close(), so it must
            // outlive the coordinator's shutdown.
            start()
            close()
            qr!!.payload
        }
    }

    /**
     * performTextReplacement replaces the whole field, so calling type twice leaves only the
     * second payload to parse.
     */
    private fun type(payload: String) {
        compose.onNodeWithTag("scan.manual").performTextReplacement(payload)
        compose.onNodeWithTag("scan.parse").performClick()
    }

    @Test
    fun aCheckinCodeFromTheRouteOpensCheckinForItsActivity() {
        val payload = checkinPayload(bed.member("organizer"))
        val session = bed.member("scanner")
        // Stays null unless onCheckin fires, so a missed callback fails the final assertEquals
        // instead of passing silently.
        var opened: List<Any>? = null
        compose.setAppContent {
            ScanScreen(session, ScanMode.Unified, onBack = {}, onCheckin = { c, a, code, bucket -> opened = listOf(c.serverId, a.title, code, bucket) }, onJoin = {}, initialPayload = payload)
        }
        // Resolving the payload is asynchronous, so the confirm button appears only after this
        // wait.
        compose.waitUntil(10_000) { compose.hasTag("scan.confirmCheckin") }
        compose.onNodeWithTag("scan.confirmCheckin").performClick()
        // Parsing the same payload gives the code and bucket the screen must pass through
        // unchanged.
        val parsed = dev.gather.core.checkinParseQr(payload)!!
        assertEquals(listOf("hiking", "扫码签到", parsed.code, parsed.bucket), opened)
    }

    @Test
    fun aTypedInviteLinkGoesToJoin() {
        // registered is a suspend call, hence the runBlocking.
        val session = runBlocking { bed.registered("newcomer") }
        var joined: String? = null
        compose.setAppContent { ScanScreen(session, ScanMode.Unified, onBack = {}, onCheckin = { _, _, _, _ -> }, onJoin = { joined = it }) }
        // A stray percent sign makes the text no invite, and the screen says so.
        type(bed.inviteLink("hiking", "hiking-welcome") + "&note=100%")
        // The screen shows its unrecognized-content message for the text with the trailing percent
        // sign.
        compose.waitUntil(10_000) { compose.has("无法识别的二维码内容") }
        type(bed.inviteLink("hiking", "hiking-welcome"))
        compose.waitUntil(10_000) { compose.hasTag("scan.confirmJoin") }
        // The join confirmation must show this text before the join is confirmed.
        assertEquals(true, compose.has("周末徒步"))
        compose.onNodeWithTag("scan.confirmJoin").performClick()
        // onJoin receives the typed link exactly, not a parsed form of it.
        assertEquals(bed.inviteLink("hiking", "hiking-welcome"), joined)
    }

    @Test
    fun aPersonalQrSendsAFaceToFaceFriendRequest() {
        val other = runBlocking { bed.registered("other") }
        val session = runBlocking { bed.registered("scanner") }
        // The scanned QR is built from the other user's id and public key.
        val payload = identityQrPayload(other.profile!!.userId, other.profile!!.publicKey)
        compose.setAppContent { ScanScreen(session, ScanMode.Unified, onBack = {}, onCheckin = { _, _, _, _ -> }, onJoin = {}, initialPayload = payload) }
        compose.waitUntil(10_000) { compose.hasTag("scan.addFriend") }
        compose.onNodeWithTag("scan.addFriend").performClick()
        compose.waitUntil(10_000) { compose.hasTag("scan.friendSent") }
        // The other side's view only changes after refresh, so its status is read after this call.
        runBlocking { other.connectionCoordinator.refresh() }
        assertEquals(ConnectionStatus.Incoming, other.connectionCoordinator.view(session.profile!!.userId)?.status)
    }

    @Test
    fun anOrganizerConfirmsAnAdminConsoleLogin() {
        val session = bed.member("console_admin")
        // Raises the session's own key, addressed by its hex form, to organizer in hiking before
        // the challenge is created.
        bed.admin("s/hiking/members/${session.identity!!.publicKeyHex()}/role", """{"role":"MEMBERSHIP_ROLE_ORGANIZER"}""")
        // The admin response carries both the link the screen scans and the challengeId read back
        // later.
        val challenge = Json.parseToJsonElement(bed.admin("s/hiking/login-challenges", """{"label":"办公室电脑"}""")).jsonObject
        compose.setAppContent {
            ScanScreen(session, ScanMode.Unified, onBack = {}, onCheckin = { _, _, _, _ -> }, onJoin = {}, initialPayload = challenge["link"]!!.jsonPrimitive.content)
        }
        compose.waitUntil(10_000) { compose.hasTag("scan.confirmAdminLogin") }
        compose.onNodeWithTag("scan.confirmAdminLogin").performClick()
        compose.waitUntil(10_000) { compose.hasTag("scan.adminConfirmed") }
        val state = Json.parseToJsonElement(bed.admin("s/hiking/login-challenges/${challenge["challengeId"]!!.jsonPrimitive.content}")).jsonObject
        // The confirmed flag is compared as the text of the JSON primitive.
        assertEquals("true", state["confirmed"]!!.jsonPrimitive.content)
    }

    @Test
    fun checkinModeTakesOnlyCurrentCheckinCodes() {
        val payload = checkinPayload(bed.member("organizer"))
        val session = bed.member("late")
        // Check-in mode with no initial payload; input arrives only through type.
        compose.setAppContent { ScanScreen(session, ScanMode.Checkin, onBack = {}, onCheckin = { _, _, _, _ -> }, onJoin = {}) }
        val parsed = dev.gather.core.checkinParseQr(payload)!!
        // Rewrites the payload to name the previous bucket. bucket is unsigned, so a bucket of 0
        // would wrap to the largest UInt rather than go negative.
        type(payload.replace("bucket=${parsed.bucket}", "bucket=${parsed.bucket - 1u}"))
        compose.waitUntil(10_000) { compose.has("签到码已过期") }
        // A valid invite link is still refused in check-in mode.
        type(bed.inviteLink("hiking", "hiking-welcome"))
        compose.waitUntil(10_000) { compose.has("当前仅支持签到码") }
    }
}
