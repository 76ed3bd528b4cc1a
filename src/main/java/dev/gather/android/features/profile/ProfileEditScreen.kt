/*
 * Renders a profile editing screen for the current session: nickname, email, phone and avatar are
 * editable, while username, userId and registration time are shown read-only. Each editable field
 * is held in local Compose state seeded from the session profile. The phone number is decrypted
 * for display and encrypted again before saving. Avatar picking and saving each run in a coroutine
 * and set their own busy flag, and the save button stays disabled while either flag is set. A
 * successful save calls the connection coordinator and then navigates back, while a failure shows
 * an inline error.
 */
package dev.gather.android.features.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarShape
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GTextField
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 编辑资料：只改可变字段（昵称 / 邮箱 / 手机号 / 头像），
// 用户名、userId、注册时间以只读信息展示。

@Composable
fun ProfileEditScreen(
    session: AppSession?,
    onBack: () -> Unit,
    onVerifyEmail: () -> Unit,
    onDismiss: () -> Unit = {},
) {
    // Passed to the avatar processor inside the picker callback, which runs outside composition
    // and so cannot read the composition local itself.
    val context = LocalContext.current
    val profile = session?.profile
    // Keyed on the profile value, so if the session's nickname changes, this state is reset and
    // any unsaved edit to the field is discarded; the email, phone and avatar states below follow
    // the same rule.
    var nickname by remember(profile?.nickname) { mutableStateOf(profile?.nickname ?: "") }
    var email by remember(profile?.email) { mutableStateOf(profile?.email ?: "") }
    // A decryption exception, a missing identity or an empty ciphertext all leave the field as an
    // empty string, so the screen still opens with a blank phone field.
    var phone by remember(profile?.phoneCiphertext) {
        mutableStateOf(
            profile?.phoneCiphertext?.takeIf { it.isNotEmpty() }
                ?.let { runCatching { session?.identity?.profileDecryptPhone(it) }.getOrNull() }
                ?: ""
        )
    }
    // An empty byte array is treated the same as no avatar, so the button reads "选择头像" rather than
    // "更换头像".
    var avatar by remember(profile?.avatar) {
        mutableStateOf<ByteArray?>(profile?.avatar?.takeIf { it.isNotEmpty() })
    }
    // Separate from busy so that picking an image doesn't lock the text fields, while save and
    // verify stay disabled until processing finishes.
    var avatarBusy by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A null uri means the user cancelled the picker; the state is left unchanged and no error is
    // shown.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            avatarBusy = true
            error = null
            scope.launch {
                // 图片处理放 IO 线程，不阻塞主线程。
                val processed = withContext(Dispatchers.IO) {
                    // Any exception from processing is turned into null, so read failures and
                    // oversized images both end up on the same error message below.
                    runCatching { AvatarProcessor.process(context, uri) }.getOrNull()
                }
                if (processed == null) {
                    error = "无法读取图片，或图片过大（需 ≤256 KiB）。"
                } else {
                    // Only the local preview changes here; the new bytes reach the session only
                    // when the user taps save.
                    avatar = processed
                }
                // Reset on both the success and failure paths so the avatar button never stays in
                // a loading state.
                avatarBusy = false
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GatherTheme.colors.canvas)
            .testTag("gather.screen.profile.edit"),
    ) {
        GTopAppBar(
            title = "编辑资料",
            showBack = true,
            showDivider = false,
            onBack = onBack,
        )
        val p = profile
        // Without a profile there is nothing to edit, so only a notice is shown and the save and
        // verify buttons are never composed.
        if (p == null) {
            Text(
                modifier = Modifier.padding(GatherDimens.s6),
                text = "资料不可用",
                style = GatherTheme.typography.sub,
                color = GatherTheme.colors.textSecondary,
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(GatherDimens.s3),
                verticalArrangement = Arrangement.spacedBy(GatherDimens.s5),
            ) {
                // 头像 + 选头像入口。
                Row(
                    modifier = Modifier.padding(horizontal = GatherDimens.s1),
                    horizontalArrangement = Arrangement.spacedBy(GatherDimens.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Falls back to the username's first character when the nickname is blank;
                    // take(1) on an empty string gives an empty label rather than throwing.
                    GAvatar(
                        text = (if (nickname.isBlank()) p.username else nickname).take(1),
                        size = GAvatarSize.XLarge,
                        shape = GAvatarShape.Circle,
                        avatarBytes = avatar,
                    )
                    GButton(
                        text = if (avatar == null) "选择头像" else "更换头像",
                        onClick = {
                            picker.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        },
                        style = GButtonStyle.Secondary,
                        modifier = Modifier.testTag("profile.avatar"),
                        loading = avatarBusy,
                    )
                }
                // 可改字段。
                GCard(contentPadding = 0.dp) {
                    GTextField(
                        value = nickname,
                        onValueChange = { nickname = it },
                        label = "昵称",
                        placeholder = "显示名",
                        enabled = !busy,
                        horizontalPadding = GatherDimens.s4,
                        verticalPadding = GatherDimens.s3,
                    )
                    GTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = "邮箱（用于身份找回）",
                        placeholder = "you@example.com",
                        enabled = !busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        horizontalPadding = GatherDimens.s4,
                        verticalPadding = GatherDimens.s3,
                    )
                    // Cannot be cleared with a clear button, unlike the two fields above; emptying
                    // it by hand leads to a null ciphertext at save time.
                    GTextField(
                        value = phone,
                        onValueChange = { phone = it },
                        label = "手机号（E2EE，好友可见）",
                        placeholder = "13800000000",
                        enabled = !busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        horizontalPadding = GatherDimens.s4,
                        verticalPadding = GatherDimens.s3,
                        clearable = false,
                    )
                }
                Text(
                    modifier = Modifier.padding(horizontal = GatherDimens.s1),
                    text = "电话号只以密文存注册处，注册处不可读。",
                    style = GatherTheme.typography.mini,
                    color = GatherTheme.colors.textTertiary,
                )
                // 只读账号信息。
                GCard {
                    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s1)) {
                        Text(
                            text = "账号信息（只读）",
                            style = GatherTheme.typography.sub,
                            color = GatherTheme.colors.textSecondary,
                        )
                        Text(
                            text = "用户名：${p.username}（注册后不可改）",
                            style = GatherTheme.typography.mini,
                            color = GatherTheme.colors.textTertiary,
                        )
                        Text(
                            text = "userId：${p.userId}",
                            style = GatherTheme.typography.mini,
                            color = GatherTheme.colors.textTertiary,
                        )
                        Text(
                            text = "注册时间：${formatDate(p.registeredAt)}",
                            style = GatherTheme.typography.mini,
                            color = GatherTheme.colors.textTertiary,
                        )
                    }
                }
                error?.let {
                    Text(it, style = GatherTheme.typography.sub, color = GatherTheme.colors.statusDanger)
                }
                // Reads the saved profile, not the edited field, so typing a new address doesn't
                // show this button until that address has been saved and the profile refreshed.
                if (p.email.isNotBlank() && !p.emailVerified) {
                    GButton(
                        text = "验证邮箱",
                        onClick = onVerifyEmail,
                        style = GButtonStyle.Secondary,
                        enabled = !busy && !avatarBusy,
                        fillWidth = true,
                        modifier = Modifier.testTag("profile.verifyEmail"),
                    )
                }
                GButton(
                    text = "保存",
                    onClick = {
                        val s = session ?: return@GButton
                        busy = true
                        error = null
                        scope.launch {
                            // Exceptions from encryption and from the update share this block, so
                            // either one lands in onFailure.
                            runCatching {
                                // A blank or whitespace-only entry, or a missing identity, gives
                                // null; for example "  138  " is trimmed to "138" before it is
                                // encrypted.
                                val phoneEnc = phone.trim().takeIf { it.isNotBlank() }
                                    ?.let { s.identity?.profileEncryptPhone(it) }
                                // The avatar is passed as it is held in local state, whether it
                                // came from the profile or from the picker, so an unchanged avatar
                                // is sent again on every save.
                                s.updateProfile(nickname.trim(), email.trim(), phoneEnc, avatar)
                            }.onSuccess {
                                // Runs only after updateProfile returns without throwing, and
                                // before navigating back.
                                s.connectionCoordinator.autoGrantPhoneAfterProfileSave()
                                onBack()
                            }.onFailure { e ->
                                error = (e as? RpcError)?.userMessage ?: "保存失败"
                            }
                            // Reached after either branch, so a failed save re-enables the fields
                            // and the button.
                            busy = false
                        }
                    },
                    enabled = !busy && !avatarBusy,
                    loading = busy,
                    fillWidth = true,
                    modifier = Modifier.testTag("profile.save"),
                )
            }
        }
    }
}

/**
 * Turns a registration timestamp into a Chinese-style date string for the read-only info card.
 */
private fun formatDate(ts: Long): String {
    // Zero or negative values are treated as unknown and shown as a dash instead of the epoch
    // date.
    if (ts <= 0) return "—"
    // The value is read as seconds and converted to milliseconds for Date; for example 86400
    // becomes 86,400,000 ms, which is one day after the epoch.
    val d = Date(ts * 1000)
    // The output is rendered in the device's default time zone, because Locale.CHINA only sets the
    // formatting symbols and does not set the zone.
    return SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(d)
}
