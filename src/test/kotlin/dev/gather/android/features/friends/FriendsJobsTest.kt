/*
 * Drives the friends screen as the accepting user against the stub registry. A second session
 * sends a face-to-face request, the test accepts it in the UI, and then checks the connection
 * status, which phone number each side can read, the dial intent and the revoke and restore of the
 * phone grant. Each UI step waits for a test tag or text to appear, because the screen updates
 * only after its coordinator call finishes. Phone visibility is always read from the asker's side,
 * through a refreshed coordinator view.
 */
package dev.gather.android.features.friends

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.gather.android.features.StubBed
import dev.gather.android.features.connection.ConnectionStatus
import dev.gather.android.features.has
import dev.gather.android.features.hasTag
import dev.gather.android.features.setAppContent
import dev.gather.android.session.AppSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 16 through FriendsScreen and the ConnectionCoordinator it drives, against the stub registry. */
@RunWith(RobolectricTestRunner::class)
class FriendsJobsTest {
    /**
     * Order 0 makes the bed the outer rule, so its stub servers are up before the compose rule
     * sets any content.
     */
    @get:Rule(order = 0)
    val bed = StubBed()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /** A registered user whose profile carries an encrypted phone number. */
    private fun withPhone(username: String, phone: String): AppSession = runBlocking {
        // The number is encrypted with the user's own identity before it reaches updateProfile;
        // the !! relies on registered() leaving an identity on the session.
        bed.registered(username).also { it.updateProfile(username, "", it.identity!!.profileEncryptPhone(phone), null) }
    }

    /**
     * Refreshes before reading so the view reflects the latest grant; after a revoke the test
     * expects an empty string here, not null.
     */
    private fun peerPhone(of: AppSession, peer: AppSession): String = runBlocking {
        of.connectionCoordinator.refresh()
        of.connectionCoordinator.view(peer.profile!!.userId)!!.peerPhone
    }

    @Test
    fun acceptARequestThenCallRevokeAndRestoreThePhoneGrant() {
        val asker = withPhone("asker", "13900000001")
        val me = withPhone("accepter", "13900000002")
        // A pending request from the asker is what gives the accepter's screen an accept control
        // for this peer.
        runBlocking { asker.connectionCoordinator.prepareFaceToFace(me.profile!!.userId, me.profile!!.publicKey) }

        val activity = compose.setAppContent { FriendsScreen(me, onOpenActivities = {}) }
        val id = asker.profile!!.userId
        // Tags carry the peer's user ID, so they pick out this peer's row.
        compose.waitUntil(10_000) { compose.hasTag("friends.accept.$id") }
        compose.onNodeWithTag("friends.accept.$id").performClick()
        // The revoke control appearing is the sign that acceptance has finished.
        compose.waitUntil(10_000) { compose.hasTag("friends.revoke.$id") }
        assertEquals(ConnectionStatus.Friend, me.connectionCoordinator.view(id)?.status)
        // Accepting grants my number; the asker had granted theirs when the request became mutual.
        assertEquals("13900000002", peerPhone(asker, me))
        compose.onNodeWithText("刷新").performClick()
        // The call control is awaited only after the manual refresh.
        compose.waitUntil(10_000) { compose.hasTag("friends.call.$id") }
        compose.onNodeWithTag("friends.call.$id").performScrollTo().performClick()
        // Robolectric records started activities instead of launching them, so the dial intent can
        // be read back from the shadow.
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:13900000001", dial.action to dial.dataString)

        compose.onNodeWithTag("friends.revoke.$id").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.has("我已撤销电话授权") }
        assertEquals("", peerPhone(asker, me))

        compose.onNodeWithTag("friends.restore.$id").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.hasTag("friends.revoke.$id") }
        assertEquals("13900000002", peerPhone(asker, me))
    }
}
