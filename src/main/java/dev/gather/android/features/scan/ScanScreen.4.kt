package dev.gather.android.features.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.features.connection.ConnectionStatus
import dev.gather.android.model.AdminLoginDto
import kotlin.Unit

// Scan result card: draws the text, confirm buttons and status messages for each scan phase.
// Nothing is drawn while still scanning.
@Suppress("LongMethod")
@Composable
private fun ScannerResultCard(
    phase: ScanPhase,
    friendEnabled: Boolean,
    userError: String?,
    hideStatus: Boolean,
    isSelf: Boolean,
    adminEnabled: Boolean,
    adminConfirmed: Boolean,
    adminError: String?,
    onAdminLogin: (AdminLoginDto) -> Unit,
    onConfirmCheckin: (ScanPhase.Checkin) -> Unit,
    onConfirmJoin: (ScanPhase.Join) -> Unit,
    onAddFriend: (ScanPhase.User) -> Unit,
    onOpenSettings: () -> Unit,
    onRescan: () -> Unit,
) {
    val colors = GatherTheme.colors
    // Each phase maps to (title, subtitle). A blank admin label falls back to a fixed name, and
    // for Invalid the error message itself becomes the title.
    val (title, subtitle) =
        when (phase) {
            is ScanPhase.Checkin ->
                "${phase.activity.title} · ${phase.context.name}" to "活动签到码"
            is ScanPhase.Join ->
                phase.serverName to "小组二维码"
            is ScanPhase.AdminLogin ->
                (phase.payload.label.ifBlank { "管理端浏览器" }) to "管理端登录请求"
            is ScanPhase.User ->
                phase.name to "个人二维码"
            is ScanPhase.Invalid ->
                phase.message to "无法识别"
            ScanPhase.PermissionDenied ->
                "请在系统设置中允许访问相机，或使用下方手动输入。" to "相机不可用"
            // This return leaves the whole composable before the Column, so the Scanning phase
            // draws nothing and emits no empty card.
            ScanPhase.Scanning -> return
        }
    // The first padding sits outside clip and background, so it becomes margin around the rounded
    // card. The last padding is the card's inner spacing.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = GatherDimens.S3, vertical = GatherDimens.S3)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.scannerResultBg)
                .padding(GatherDimens.S4),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.S2),
    ) {
        Text(
            text = subtitle,
            style = GatherTheme.typography.mini,
            color = colors.scannerResultTextSecondary,
        )
        // Titles longer than two lines are cut off.
        Text(
            text = title,
            style = GatherTheme.typography.body,
            color = colors.scannerResultText,
            maxLines = 2,
        )

        when (phase) {
            is ScanPhase.Checkin -> {
                GButton(text = "确认签到", modifier = Modifier.testTag("scan.confirmCheckin"), fullWidth = true, onClick = { onConfirmCheckin(phase) })
            }
            is ScanPhase.Join -> {
                // requiresApproval changes only the label. Both cases call the same onConfirmJoin.
                val label = if (phase.requiresApproval) "申请加入" else "加入小组"
                GButton(text = label, modifier = Modifier.testTag("scan.confirmJoin"), fullWidth = true, onClick = { onConfirmJoin(phase) })
            }
            is ScanPhase.AdminLogin -> {
                Text(
                    text = "来源：${phase.payload.origin}",
                    style = GatherTheme.typography.mini,
                    color = colors.scannerResultTextSecondary,
                )
                // After confirmation the button is replaced by a message, so this card cannot send
                // the same payload twice.
                if (adminConfirmed) {
                    Text(
                        text = "已确认，管理端可继续。",
                        style = GatherTheme.typography.sub,
                        color = colors.scannerResultText,
                        modifier = Modifier.testTag("scan.adminConfirmed"),
                    )
                } else {
                    GButton(
                        text = "确认为管理员登录",
                        modifier = Modifier.testTag("scan.confirmAdminLogin"),
                        enabled = adminEnabled,
                        fullWidth = true,
                        onClick = { onAdminLogin(phase.payload) },
                    )
                }
                // The error shows under either the button or the confirmed message, so a failure
                // stays visible in both states.
                adminError?.let {
                    Text(text = it, style = GatherTheme.typography.mini, color = colors.statusDanger)
                }
            }
            is ScanPhase.User -> {
                // Order matters. isSelf wins over every status, so your own code never offers "add
                // friend". hideStatus shows the sent message whatever phase.status holds. Any
                // status not listed, including none, falls to the add button.
                when {
                    isSelf -> Text(
                        text = "这是你自己的个人码",
                        style = GatherTheme.typography.sub,
                        color = colors.scannerResultTextSecondary,
                    )
                    hideStatus || phase.status == ConnectionStatus.Outgoing -> Text(
                        text = "已发起好友请求，等待对方确认。",
                        style = GatherTheme.typography.sub,
                        color = colors.scannerResultTextSecondary,
                        modifier = Modifier.testTag("scan.friendSent"),
                    )
                    phase.status == ConnectionStatus.Friend -> Text(
                        text = "你们已经是好友。",
                        style = GatherTheme.typography.sub,
                        color = colors.scannerResultTextSecondary,
                    )
                    phase.status == ConnectionStatus.Incoming -> Text(
                        text = "对方已向你发起好友请求，请到「好友」页处理。",
                        style = GatherTheme.typography.sub,
                        color = colors.scannerResultTextSecondary,
                    )
                    else -> GButton(
                        text = "加为好友",
                        style = GButtonStyle.Secondary,
                        modifier = Modifier.testTag("scan.addFriend"),
                        enabled = friendEnabled,
                        fullWidth = true,
                        onClick = { onAddFriend(phase) },
                    )
                }
                // The handle line is skipped when username is blank, so no bare "@" appears.
                if (phase.username.isNotBlank()) {
                    Text(
                        text = "@${phase.username}",
                        style = GatherTheme.typography.sub,
                        color = colors.scannerResultTextSecondary,
                    )
                }
                userError?.let {
                    Text(text = it, style = GatherTheme.typography.mini, color = colors.statusDanger)
                }
            }
            is ScanPhase.Invalid -> {
                ScannerOutlineButton("重新扫描", onRescan)
            }
            ScanPhase.PermissionDenied -> {
                ScannerOutlineButton("打开设置", onOpenSettings)
            }
            // This branch is never reached because Scanning already returned above. It only keeps
            // the when exhaustive.
            ScanPhase.Scanning -> Unit
        }
    }
}
