package dev.gather.android.features.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarShape
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.ServerInfoDto

/**
 * Shows the fetched server info for a parsed invite link.
 */
@Composable
private fun ColumnScope.JoinGroupPreview(
    preview: ServerInfoDto,
    link: InviteLinkDto,
    colors: dev.gather.android.designsystem.theme.GatherColors,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GatherDimens.S2),
    ) {
        // Falls back to serverId when name is blank, e.g. name "" and serverId "gather-server-1"
        // give initial "g"; keep this fallback matching the title below.
        GAvatar(
            initial = preview.name.ifBlank { link.serverId }.take(1),
            size = GAvatarSize.XXLarge,
            shape = GAvatarShape.Rounded,
        )
        Text(
            text = preview.name.ifBlank { link.serverId },
            color = colors.textPrimary,
            style = GatherTheme.typography.title,
        )
        Text(
            text = "服务器：${link.serverId}",
            color = colors.textSecondary,
            style = GatherTheme.typography.sub,
        )
        // Whitespace-only descriptions are hidden rather than shown as an empty line.
        if (preview.description.isNotBlank()) {
            Text(
                text = preview.description,
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = GatherTheme.typography.sub,
            )
        }
        // requiresApproval alone picks which join-mode hint is shown.
        Text(
            text = if (preview.requiresApproval) {
                "审批加入：提交申请后等待持有者 / 组织者批准"
            } else {
                "受邀加入：持有有效邀请码即可加入"
            },
            color = colors.textTertiary,
            style = GatherTheme.typography.mini,
        )
    }
}
