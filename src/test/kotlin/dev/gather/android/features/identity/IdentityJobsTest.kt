/*
 * Drives the identity welcome screen through creating an identity, backing out, confirming the
 * backup, restoring from the mnemonic and recovering by e-mail. After each step it checks
 * AppSession's identity, its stored copy, the backup flag and startupState. startupState acts as
 * the gate: it stays on NeedsIdentity until a backup is confirmed or a restore succeeds, then
 * moves to NeedsProfile, and it reaches Tabs when recovery brings back an existing profile. Text
 * goes in through the type helper, which finds the editable field under a tagged container and
 * replaces its contents.
 */
package dev.gather.android.features.identity

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.gather.android.features.StubBed
import dev.gather.android.features.setAppContent
import dev.gather.android.session.StartupState
import dev.gather.core.Identity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2-5 through the welcome screen and the AppSession it drives, against the stub registry. */
@RunWith(RobolectricTestRunner::class)
class IdentityJobsTest {
    @get:Rule(order = 0)
    val bed = StubBed()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * Replacing rather than appending lets the restore test overwrite the wrong words with the
     * right ones in the same field.
     */
    private fun type(tag: String, text: String) =
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag))).performTextReplacement(text)

    @Test
    fun createShowsTheMnemonicToBackUp() {
        val session = bed.session()
        compose.setAppContent { IdentityWelcomeScreen(session) }
        compose.onNodeWithTag("gather.identity.create").performClick()

        val identity = session.identity!!
        // The mnemonic is a single space-separated string of 24 words.
        assertEquals(24, identity.mnemonic().split(" ").size)
        compose.onNodeWithTag("gather.identity.mnemonic").assertTextEquals(identity.mnemonic())
        // Not backed up yet: the start-up gate stays on the identity step.
        assertEquals(StartupState.NeedsIdentity, session.startupState)
    }

    @Test
    fun backupIsDiscardedByBackAndConfirmedOnlyOnceTheSwitchIsOn() {
        val session = bed.session()
        // setAppContent returns the host activity, so the test can press back on it.
        val activity = compose.setAppContent { IdentityWelcomeScreen(session) }
        compose.onNodeWithTag("gather.identity.create").performClick()
        compose.onNodeWithTag("gather.screen.identity.backup").assertExists()
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        compose.waitForIdle()
        assertNull(session.identity)
        assertNull(session.identityStore.loadIdentity())

        // Creating again after the back press starts the backup step over with a fresh identity.
        compose.onNodeWithTag("gather.identity.create").performClick()

        // With the backed-up switch off, continue leaves the flag false.
        compose.onNodeWithTag("gather.identity.backup.continue").performScrollTo().performClick()
        assertEquals(false, session.identityBackedUp)
        compose.onNodeWithTag("gather.identity.backedUp").performScrollTo().performClick()
        // Only after the switch is on does continue set the flag and move the gate on to the
        // profile step.
        compose.onNodeWithTag("gather.identity.backup.continue").performScrollTo().performClick()
        assertTrue(session.identityBackedUp)
        assertEquals(StartupState.NeedsProfile, session.startupState)
    }

    @Test
    fun restoreRefusesAWrongWordAndTakesTheRightOnes() {
        // The identity is generated outside the session, so its public key is an independent
        // reference for the restore.
        val original = Identity.generate()
        val words = original.mnemonic().split(" ")
        val session = bed.session()
        compose.setAppContent { IdentityWelcomeScreen(session) }
        compose.onNodeWithTag("gather.identity.restore").performClick()

        // The word count stays at 24 and only the last word is invalid, so the refusal has to come
        // from the word check.
        type("gather.identity.restore.words", (words.dropLast(1) + "notaword").joinToString(" "))
        compose.onNodeWithText("恢复身份").performScrollTo().performClick()
        // The test waits for idle instead of using waitUntil, because no state change is expected
        // after a refusal.
        compose.waitForIdle()
        // Refused: no identity, still on the restore step, the button usable again.
        assertNull(session.identity)
        compose.onNodeWithTag("gather.screen.identity.restore").assertExists()
        compose.onNodeWithText("恢复身份").assertIsEnabled()

        type("gather.identity.restore.words", words.joinToString(" "))
        compose.onNodeWithText("恢复身份").performScrollTo().performClick()
        compose.waitUntil(10_000) { session.startupState == StartupState.NeedsProfile }
        // A matching public key shows the same key was rebuilt from the words.
        assertEquals(original.publicKeyHex(), session.identity!!.publicKeyHex())
    }

    @Test
    fun recoverByEmailCodeRebindsTheProfileToANewKey() {
        val old = runBlocking {
            // The old account needs a verified e-mail to be recoverable; the stub's challenge
            // returns devCode, so verification can happen without mail.
            bed.registered("recover_me", email = "me@example.invalid").also {
                val challenge = it.requestEmailCode("me@example.invalid", "EMAIL_CODE_PURPOSE_UPDATE")
                it.verifyEmail(challenge.requestId, challenge.devCode)
            }
        }

        val session = bed.session()
        compose.setAppContent { IdentityWelcomeScreen(session) }
        compose.onNodeWithTag("gather.identity.recover").performClick()
        // Fields are used by on-screen order: index 0 for the e-mail, index 1 for the code.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("me@example.invalid")
        // mailedCode captures the code the stub mails while the block runs, and the block waits
        // until the screen confirms the send.
        val mailed = bed.mailedCode {
            compose.onNodeWithText("发送").performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("验证码已发送").fetchSemanticsNodes().isNotEmpty() }
        }
        fields[1].performTextInput(mailed)
        compose.onNodeWithText("找回账号").performScrollTo().performClick()
        compose.waitUntil(10_000) { session.startupState == StartupState.Tabs }
        assertEquals("recover_me", session.profile?.username)
        // The same username under a new public key shows that the profile was rebound, not
        // restored with the old key.
        assertTrue(session.identity!!.publicKeyHex() != old.identity!!.publicKeyHex())
    }
}
