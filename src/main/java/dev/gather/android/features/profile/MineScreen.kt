/*
 * Renders the user's own profile page in Compose: a top bar, then one of three bodies chosen from
 * the passed AppSession (profile details with action cards, a prompt to set up a profile, or an
 * unavailable message). The phone number shown is decrypted through the session's identity, cached
 * with remember, and masked by maskPhone before display. Taps are handed to the callback
 * parameters, each defaulting to a no-op, so the screen keeps no state beyond the cached phone and
 * the scroll position.
 */
package dev.gather.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import dev.gather.android.R
import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarShape
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonSize
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GCell
import dev.gather.android.designsystem.components.GEmptyAction
import dev.gather.android.designsystem.components.GEmptyState
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.session.AppSession

@Composable
fun MineScreen(
    session: AppSession?,
    onProfileClick: () -> Unit = {},
    onEditProfile: () -> Unit = {},
    onPhoneClick: () -> Unit = {},
    onAddFriendClick: () -> Unit = {},
    onQrCodeClick: () -> Unit = {},
) {
    val colors = GatherTheme.colors
    // Null whenever the session itself is null, which sends the body to the final fallback branch.
    val profile = session?.profile
    // The phone number is stored encrypted; decrypt it once per ciphertext and fall back to "".
    val phone = remember(profile?.phoneCiphertext) {
        // An empty ciphertext skips decryption entirely; a missing identity yields null and a
        // throwing decrypt is swallowed by runCatching, so both also end as "", which maskPhone
        // shows as its not-filled placeholder.
        profile?.phoneCiphertext
            ?.takeIf { it.isNotEmpty() }
            ?.let { ct -> runCatching { session?.identity?.profileDecryptPhone(ct) }.getOrNull() }
            ?: ""
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .testTag("gather.screen.mine"),
    ) {
        // The edit action is only added once a profile exists, so the setup and unavailable states
        // show a bare bar with a back button.
        GTopAppBar(
            title = "我的资料",
            showBack = true,
            showDivider = false,
            actions = {
                if (profile != null) {
                    GButton(
                        text = "编辑",
                        onClick = onEditProfile,
                        style = GButtonStyle.Text,
                        size = GButtonSize.Inline,
                        modifier = Modifier.testTag("profile.edit"),
                        textStyle = GatherTheme.typography.sub,
                    )
                }
            },
        )

        // The inner column scrolls independently, so the top bar stays pinned while the cards
        // move; spacedBy puts the same gap between the header row and every card.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = GatherDimens.s3)
                .padding(bottom = GatherDimens.s8),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s5),
        ) {
            // Branch order matters: a loaded profile wins even if registration was skipped, and
            // the setup prompt needs a non-null session because its action calls back into that
            // session.
            if (profile != null) {
                Row(
                    modifier = Modifier.padding(horizontal = GatherDimens.s1, vertical = GatherDimens.s2),
                    horizontalArrangement = Arrangement.spacedBy(GatherDimens.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the first character of the display name is passed, presumably as the
                    // fallback when avatar bytes are absent; an empty display name passes an empty
                    // string.
                    GAvatar(
                        name = profile.displayName.take(1),
                        bytes = profile.avatar,
                        size = GAvatarSize.XLarge,
                        shape = GAvatarShape.Circle,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = profile.displayName,
                            style = GatherTheme.typography.heading,
                            color = colors.textPrimary,
                        )
                        Text(
                            text = "@${profile.username}",
                            style = GatherTheme.typography.sub,
                            color = colors.textSecondary,
                        )
                    }
                }

                // Zero content padding lets the cells draw edge to edge inside the card, leaving
                // their own padding and dividers in charge of spacing.
                GCard(contentPadding = 0.dp) {
                    GCell(
                        title = "我的二维码",
                        subtitle = "展示给好友扫码加好友",
                        onClick = onQrCodeClick,
                    )
                    GCell(
                        title = "添加好友",
                        subtitle = "搜索用户名或扫码",
                        onClick = onAddFriendClick,
                    )
                }

                GCard(contentPadding = 0.dp) {
                    GCell(
                        title = "用户名",
                        trailingContent = {
                            Text(
                                text = profile.username,
                                style = GatherTheme.typography.sub,
                                color = colors.textSecondary,
                            )
                        },
                    )
                    // The divider is turned off because this is the last cell in its card.
                    GCell(
                        title = "手机号",
                        onClick = onPhoneClick,
                        trailingContent = {
                            Text(
                                text = maskPhone(phone),
                                style = GatherTheme.typography.sub,
                                color = colors.textSecondary,
                            )
                        },
                        showDivider = false,
                    )
                }

                // The first arrow's colour tracks whether the session has an identity: primary
                // text when it does, secondary otherwise, matching the second arrow.
                GCard(contentPadding = 0.dp) {
                    GCell(
                        title = "备份助记词",
                        trailingContent = {
                            Text(
                                text = "›",
                                style = GatherTheme.typography.sub,
                                color = if (session?.identity != null) colors.textPrimary else colors.textSecondary,
                            )
                        },
                        showDivider = true,
                    )
                    GCell(
                        title = "关于真遇",
                        trailingContent = {
                            Text(
                                text = "›",
                                style = GatherTheme.typography.sub,
                                color = colors.textSecondary,
                            )
                        },
                    )
                }
            } else if (session != null && session.registrationSkipped) {
                // Shown when a session exists without a profile and the user skipped registration;
                // session is smart-cast to non-null here, so the action can call
                // requestProfileSetup directly.
                GEmptyState(
                    iconRes = R.drawable.ic_empty_not_found,
                    title = "尚未设置资料",
                    message = "设置用户名和昵称后，好友才能认出你。",
                    modifier = Modifier.padding(top = GatherDimens.s8),
                    action = GEmptyAction(label = "去设置资料", onClick = { session.requestProfileSetup() }),
                )
            } else {
                // Reached for a null session, or a session with no profile and no skipped
                // registration.
                GEmptyState(
                    iconRes = R.drawable.ic_empty_not_found,
                    title = "资料不可用",
                    message = "请检查网络后重试。",
                    modifier = Modifier.padding(top = GatherDimens.s8),
                )
            }
        }
    }
}

/**
 * Masks a phone for display by keeping the first three and last four characters around a fixed
 * four-star run, so "13812345678" becomes "138****5678"; the number of stars does not depend on
 * the length.
 */
private fun maskPhone(value: String): String {
    val raw = value.trim()
    // Shorter values are shown unmasked after trimming, and a blank value (including the ""
    // produced when decryption fails) is replaced by the not-filled placeholder text.
    if (raw.length < 7) return raw.ifBlank { "未填写" }
    return raw.take(3) + "****" + raw.takeLast(4)
}
