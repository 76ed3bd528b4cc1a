/*
 * Drives the profile screens (registration, skip, Mine, edit, e-mail verification and personal QR)
 * and checks AppSession's profile and startupState afterwards. Sessions start either from
 * backedUp, which has an identity already marked as backed up so that the profile step comes next,
 * or from bed.registered, which already has a profile. Where a screen needs input from outside the
 * app, Robolectric shadows supply it: the content resolver serves a generated PNG for the picked
 * photo URI, and the activity shadow delivers the picker's result.
 */
package dev.gather.android.features.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.gather.android.features.StubBed
import dev.gather.android.features.setAppContent
import dev.gather.android.session.AppSession
import dev.gather.android.session.StartupState
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6 and 21-24 through the profile screens and the AppSession they drive, against the stub registry. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    @get:Rule(order = 0)
    val bed = StubBed()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private fun type(tag: String, text: String) =
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag))).performTextReplacement(text)

    /**
     * start runs before the identity exists. Marking the backup means the gate sits on the profile
     * step when the screen opens.
     */
    private fun backedUp(): AppSession = bed.session().apply {
        runBlocking { start() }
        createIdentity()
        markIdentityBackedUp()
    }

    @Test
    fun registerRefusesABadHandleThenRegistersWithAnAvatar() {
        val session = backedUp()
        val activity = compose.setAppContent { ProfileRegisterScreen(session) }
        // The photo picker hands back a 1600×1200 picture; the avatar is scaled to 512 px.
        val photo = Uri.parse("content://media/picked/1")
        // Builds a 1600×1200 PNG in memory; PNG is lossless, so the quality argument of 100 has no
        // effect on it.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Opening the picked content URI now returns these PNG bytes.
        shadowOf(activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(png))
        compose.onNodeWithTag("gather.register.avatar").performScrollTo().performClick()
        // Takes the intent the avatar button launched and answers it with RESULT_OK and the photo
        // URI as data, as a picker would.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
        // Waiting for the change label confirms the avatar has loaded before registration goes on.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("更换").fetchSemanticsNodes().isNotEmpty() }

        // One character breaks the 2–32 length rule, so saving shows the rule message and creates
        // no profile.
        type("gather.register.username", "a")
        compose.onNodeWithTag("gather.register.save").performScrollTo().performClick()
        compose.onNodeWithText("用户名须为 2–32 位字母 / 数字 / 下划线。").assertExists()
        assertNull(session.profile)

        type("gather.register.nickname", "小明")
        type("gather.register.username", "xiao_ming")
        compose.onNodeWithTag("gather.register.save").performScrollTo().performClick()
        compose.waitUntil(10_000) { session.startupState == StartupState.Tabs }
        assertEquals("xiao_ming", session.profile?.username)
        assertEquals("小明", session.profile?.displayName)
        val avatar = session.profile!!.avatar
        // The stored avatar must be non-empty and at most 256 × 1024 = 262,144 bytes.
        assertTrue(avatar.size in 1..256 * 1024)
        // 1600 px wide scaled down to 512 px; only the width is checked.
        assertEquals(512, BitmapFactory.decodeByteArray(avatar, 0, avatar.size).width)
    }

    @Test
    fun skipLeadsToTheTabsWithoutAProfile() {
        val session = backedUp()
        compose.setAppContent { ProfileRegisterScreen(session) }
        compose.onNodeWithTag("gather.register.skip").performScrollTo().performClick()
        // The skip takes effect at once, with no wait, and leaves the session with no profile.
        assertTrue(session.registrationSkipped)
        assertEquals(StartupState.Tabs, session.startupState)
        assertNull(session.profile)
    }

    @Test
    fun mineOffersProfileSetupAfterASkip() {
        val session = backedUp()
        // The skip is set directly, so Mine opens in its no-profile state.
        session.skipRegistration()
        compose.setAppContent { MineScreen(session) }
        compose.onNodeWithText("尚未设置资料").assertExists()
        compose.onNodeWithText("去设置资料").performScrollTo().performClick()
        // The setup button sends the gate back to the profile step.
        assertEquals(StartupState.NeedsProfile, session.startupState)
    }

    @Test
    fun editSavesNicknameAndAPhoneOnlyTheOwnerCanRead() {
        val session = runBlocking { bed.registered("editor") }
        // Compose state makes onBack swap the edit screen for Mine within the same content.
        var closed by mutableStateOf(false)
        compose.setAppContent {
            // Saving goes back, here to Mine.
            if (closed) MineScreen(session) else ProfileEditScreen(session, onBack = { closed = true }, onVerifyEmail = {})
        }
        // Fields are taken by on-screen order: index 0 is the nickname and index 2 the phone.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("编辑者")
        fields[2].performTextInput("13812345678")
        compose.onNodeWithTag("profile.save").performScrollTo().performClick()
        compose.waitUntil(10_000) { closed }

        val saved = session.profile!!
        assertEquals("编辑者", saved.nickname)
        // The stored phone is non-empty ciphertext whose bytes, read as text, do not hold the
        // digits, while the owner's identity decrypts them back.
        assertTrue(saved.phoneCiphertext.isNotEmpty() && !String(saved.phoneCiphertext).contains("13812345678"))
        assertEquals("13812345678", session.identity!!.profileDecryptPhone(saved.phoneCiphertext))
        // Mine shows the phone masked.
        compose.onNodeWithText("138****5678").assertExists()
    }

    @Test
    fun verifyEmailWithTheMailedCode() {
        val session = runBlocking { bed.registered("verifier", email = "verify@example.invalid") }
        var closed = false
        compose.setAppContent { VerifyEmailScreen(session, onBack = { closed = true }) }
        // The code is captured while the send runs, and the block ends once the confirm control is
        // shown.
        val code = bed.mailedCode {
            compose.onNodeWithText("发送验证码").performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("确认验证").fetchSemanticsNodes().isNotEmpty() }
        }
        // This screen has a single editable field, so no tag is needed to find it.
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("确认验证").performScrollTo().performClick()
        compose.waitUntil(10_000) { closed }
        assertTrue(session.profile!!.emailVerified)
    }

    @Test
    fun myQrShowsThePersonalCode() {
        val session = runBlocking { bed.registered("qr_owner") }
        compose.setAppContent { MyQrScreen(session, onBack = {}, onScan = {}) }
        compose.onNodeWithTag("myqr.code").assertExists()
        // substring = true because the handle appears inside longer text.
        compose.onNodeWithText("@qr_owner", substring = true).assertExists()
    }
}
