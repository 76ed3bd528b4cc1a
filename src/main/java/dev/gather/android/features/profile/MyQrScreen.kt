/*
 * Shows the signed-in user's personal QR code, built from the session profile. The profile's
 * userId and public key feed a remembered payload, which is recomputed only when either key
 * changes. Missing data, or a failure while building the payload, switches the screen to the empty
 * state. Otherwise it shows a scrollable card with the code and identity text, then hints and a
 * scan button. The top bar's back action and the scan button just forward to onBack and onScan.
 */
package dev.gather.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.gather.android.R
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GEmptyState
import dev.gather.android.designsystem.components.GQRCode
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.session.AppSession
import dev.gather.core.identityQrPayload

/**
 * 「我的二维码」全屏：由 [AppSession] 中的资料驱动，展示 `displayName` + `@username` + userId，
 * 并用 `identityQrPayload`（userId + 公钥）生成个人二维码。
 *
 * 资料不可用或二维码无法生成 → [GEmptyState]。「扫一扫」按钮触发 onScan。
 */
@Composable
fun MyQrScreen(session: AppSession?, onBack: () -> Unit, onScan: () -> Unit) {
    // A null session gives a null profile, and that sends the screen through both the payload
    // guard and the empty-state branch.
    val profile = session?.profile
    val userId = profile?.userId
    // 由 userId + 公钥生成二维码载荷；无资料或生成失败 → null（见下面的空态），不回退到其他载荷。
    val payload =
        remember(userId, profile?.publicKey) {
            // Input is checked before the generator is called: a blank userId (for example "  ")
            // or a zero-length public key gives null right away.
            if (profile == null || profile.userId.isBlank() || profile.publicKey.isEmpty()) {
                null
            } else {
                // Any exception thrown by identityQrPayload becomes null through getOrNull, so a
                // bad key shows the empty state instead of failing composition.
                runCatching {
                    identityQrPayload(
                        userId = profile.userId,
                        identityPublicKey = profile.publicKey,
                    )
                }
                    .getOrNull()
            }
        }
    Column(
        Modifier
            .fillMaxSize()
            .background(GatherTheme.colors.canvas)
            .testTag("gather.screen.myQr"),
    ) {
        // The top bar is drawn before the branch, so back navigation works in the empty state as
        // well.
        GTopAppBar(title = "我的二维码", showBack = true, onBack = onBack)
        // Both values are local vals, so after this check Kotlin smart-casts them to non-null for
        // the content below.
        if (profile == null || payload == null) {
            // 资料不可用或二维码无法生成 → 空态。
            GEmptyState(
                illustration = R.drawable.ic_empty_not_found,
                title = "资料不可用",
                description = "请先在「我的资料」完成注册，再展示个人二维码。",
                modifier = Modifier.padding(top = GatherDimens.s8),
            )
            // This exits only the outer Column's content lambda, which skips the content block
            // while keeping the top bar and empty state.
            return@Column
        }
        // Vertical scrolling keeps the fixed-size code, the text and the button reachable when the
        // screen is shorter than the content.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = GatherDimens.s4)
                .padding(bottom = GatherDimens.s8),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s4),
        ) {
            GCard {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(GatherDimens.s3),
                ) {
                    // The code is always drawn at 220.dp, whatever the screen width.
                    GQRCode(
                        data = payload,
                        modifier = Modifier.testTag("myqr.code"),
                        size = 220.dp,
                        contentDescription = "我的个人二维码",
                    )
                    Text(profile.displayName, style = GatherTheme.typography.heading, color = GatherTheme.colors.textPrimary)
                    // With username "amy" and userId "u1", this shows "@amy · u1".
                    Text(
                        "@${profile.username} · ${profile.userId}",
                        style = GatherTheme.typography.sub,
                        color = GatherTheme.colors.textSecondary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Text(
                "让对方用「扫一扫」扫描，即可当面加好友",
                style = GatherTheme.typography.sub,
                color = GatherTheme.colors.textSecondary,
                textAlign = TextAlign.Center,
            )
            // The test tag lets UI tests find this warning text.
            Text(
                "静态码仅用于当面添加，请勿公开分享",
                style = GatherTheme.typography.mini,
                color = GatherTheme.colors.textTertiary,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("myqr.staticHint"),
            )
            // onScan is passed straight through, so any navigation it does happens in the caller.
            GButton(
                text = "扫一扫",
                onClick = onScan,
                style = GButtonStyle.Secondary,
                modifier = Modifier.testTag("myqr.scan"),
                fullWidth = true,
            )
        }
    }
}
