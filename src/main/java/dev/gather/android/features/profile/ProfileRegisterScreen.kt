/*
 * Collects a nickname, a username, an email and an optional avatar, then hands them to
 * AppSession.registerProfile. All form values live in remembered Compose state that both the
 * coroutines and the UI read. Picking a photo sets processing and runs AvatarProcessor on the IO
 * dispatcher, storing WebP bytes or an error message. Submit checks the trimmed username against
 * UsernamePattern before it sets busy and launches the registration call. Each of processing and
 * busy disables the finish and skip buttons, and busy also locks the text fields, so neither
 * action can run during the other's work.
 */
package dev.gather.android.features.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import dev.gather.android.designsystem.components.GButtonSize
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GTextField
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Profile-registration screen. Profile identity (nickname / username / email / avatar)
// is sent via AppSession.registerProfile; "跳过" skips registration.
private val UsernamePattern = Regex("^[A-Za-z0-9_]{2,32}$")

/**
 * Each field below uses remember rather than rememberSaveable, so typed text, the chosen avatar
 * and any error are lost when the activity is recreated.
 */
@Composable
fun ProfileRegisterScreen(session: AppSession) {
    // The context is captured once here so that the picker callback can pass it to AvatarProcessor
    // when it reads the chosen URI.
    val context = LocalContext.current
    val nickname = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    // Holds the processed image bytes, or null when no avatar has been picked yet; that null is
    // also what decides the pick button's label and what is passed as avatar on submit.
    val avatarWebp = remember { mutableStateOf<ByteArray?>(null) }
    val processing = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // This scope belongs to the composition, so both the picker and the submit coroutines are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Photo-picker result -> image processing off the main thread.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Setting processing first shows the pick button's loading state and disables finish and
        // skip until the avatar work ends.
        processing.value = true
        error.value = null
        scope.launch {
            val webp = withContext(Dispatchers.IO) {
                // runCatching turns any exception from AvatarProcessor into null, so a read or
                // processing failure follows the same error path as a null result.
                kotlin.runCatching { AvatarProcessor.process(context, uri) }.getOrNull()
            }
            // On failure the previous avatarWebp is kept, so a failed "更换" leaves the earlier
            // avatar in place.
            if (webp != null) avatarWebp.value = webp
            else error.value = "无法读取图片，或图片过大（需 ≤256 KiB）。"
            // Reset happens on both the success and the failure branch, so the buttons unlock in
            // either case.
            processing.value = false
        }
    }

    // Validation runs synchronously before any coroutine starts, so an invalid handle never sets
    // busy. Example: "  alice_1 " trims to "alice_1" and passes; "a" is too short and "al ice"
    // contains a space, so both stop here with the message.
    fun submit() {
        val name = username.value.trim()
        if (!UsernamePattern.matches(name)) {
            error.value = "用户名须为 2–32 位字母 / 数字 / 下划线。"
            return
        }
        // A stale error from an earlier pick or attempt is cleared only once the username has
        // passed validation.
        error.value = null
        busy.value = true
        scope.launch {
            kotlin.runCatching {
                // Nickname and email are trimmed but not validated, and an empty string is sent as
                // it stands; avatar may be null when none was picked.
                session.registerProfile(
                    username = name,
                    nickname = nickname.value.trim(),
                    email = email.value.trim(),
                    avatar = avatarWebp.value,
                )
            }.onFailure { error.value = (it as? RpcError)?.userMessage ?: "注册失败，请重试" }
            // busy is cleared after both success and failure; nothing on this screen moves away
            // after success.
            busy.value = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GatherTheme.colors.canvas)
            .testTag("gather.screen.register"),
    ) {
        GTopAppBar(title = "设置资料", showBack = true)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = GatherDimens.s3, vertical = GatherDimens.s6),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s4),
        ) {
            Text(
                "资料由官方注册处保存，仅包含公开信息；私钥不出本机。",
                style = GatherTheme.typography.sub, color = GatherTheme.colors.textSecondary,
            )

            // Avatar row (GAvatar + pick) inside a GCard.
            GCard(elevation = 0.dp) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s3),
                    horizontalArrangement = Arrangement.spacedBy(GatherDimens.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GAvatar(
                        name = (nickname.value.ifBlank { username.value }).take(1),
                        imageBytes = avatarWebp.value,
                        size = GAvatarSize.XLarge, shape = GAvatarShape.Circle,
                        contentDescription = "头像",
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(GatherDimens.s1)) {
                        Text("头像", style = GatherTheme.typography.body, color = GatherTheme.colors.textPrimary)
                        Text(
                            "可选；自动压缩到 512px / 256 KiB 内。",
                            style = GatherTheme.typography.mini, color = GatherTheme.colors.textTertiary,
                        )
                    }
                    // While processing is true the button shows loading, and its label reflects
                    // whether avatarWebp already holds bytes.
                    GButton(
                        text = if (avatarWebp.value == null) "选择" else "更换",
                        onClick = {
                            pickLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                        loading = processing.value,
                        textStyle = GatherTheme.typography.sub,
                        style = GButtonStyle.Text, size = GButtonSize.Inline,
                        modifier = Modifier.testTag("gather.register.avatar"),
                    )
                }
            }

            // Inputs inside a GCard.
            GCard(elevation = 0.dp) {
                Column {
                    // Each text field is disabled while busy, so values cannot change while a
                    // submit is in flight.
                    GTextField(
                        value = nickname.value, onValueChange = { nickname.value = it },
                        label = "昵称（显示名，可留空）", placeholder = "大家怎么称呼你",
                        enabled = !busy.value,
                        horizontalPadding = GatherDimens.s4, verticalPadding = GatherDimens.s3,
                        modifier = Modifier.testTag("gather.register.nickname"),
                    )
                    GTextField(
                        value = username.value, onValueChange = { username.value = it },
                        label = "用户名（handle，注册后不可改）", placeholder = "如 alice（2–32 位字母 / 数字 / 下划线）",
                        enabled = !busy.value,
                        horizontalPadding = GatherDimens.s4, verticalPadding = GatherDimens.s3,
                        modifier = Modifier.testTag("gather.register.username"),
                    )
                    GTextField(
                        value = email.value, onValueChange = { email.value = it },
                        label = "邮箱（可选，用于身份找回）", placeholder = "you@example.com",
                        enabled = !busy.value,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        horizontalPadding = GatherDimens.s4, verticalPadding = GatherDimens.s3,
                        showDivider = false,
                        modifier = Modifier.testTag("gather.register.email"),
                    )
                }
            }

            // The message block exists only while error is non-null; it is cleared by a new pick
            // or by a submit that passes validation.
            error.value?.let {
                Text(it, style = GatherTheme.typography.sub, color = GatherTheme.colors.statusDanger,
                    modifier = Modifier.fillMaxWidth())
            }
            // Finish is disabled while the avatar is still processing, so a submit cannot go out
            // without bytes that are about to arrive.
            GButton(
                "完成", { submit() }, loading = busy.value,
                enabled = !busy.value && !processing.value, fullWidth = true,
                modifier = Modifier.testTag("gather.register.save"),
            )
            // Skip calls the session directly with no validation, but it is blocked while a
            // registration or avatar job is running.
            GButton(
                "跳过", { session.skipRegistration() }, style = GButtonStyle.Text, fullWidth = true,
                enabled = !busy.value && !processing.value,
                modifier = Modifier.testTag("gather.register.skip"),
            )
        }
    }
}
