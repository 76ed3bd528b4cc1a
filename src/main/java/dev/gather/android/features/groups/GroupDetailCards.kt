/*
 * Builds the group-detail action cells inside a column: set as current group, a group-info cell
 * marked as coming soon, the invite QR entry, and leave group. Results go back through the
 * caller's MutableState holders, not return values. status receives a confirmation text and
 * showLeave is set to true for the caller to act on.
 */
package dev.gather.android.features.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.gather.android.designsystem.components.GCell
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession

@Composable
fun ColumnScope.GroupDetailCards(
    session: AppSession?,
    context: ServerContextDto,
    canInvite: Boolean,
    onGroupQr: () -> Unit,
    status: MutableState<String?>,
    showLeave: MutableState<Boolean>,
) {
    // Only offered while this group is not already the current one.
    if (session?.currentServer?.serverId != context.serverId)
        // The click lambda is remembered per session and context. With a null session the cell
        // still shows, and a click only sets the status text.
        GCell("设为当前小组", Modifier.testTag("group.setCurrent"),
            "首页 / 活动聚合使用该小组", chevron = true, onClick = remember(session, context) {
                { session?.setCurrentServer(context.serverId); status.value = "已设为当前小组。" }
            })
    GCell("小组信息", subtitle = "名称 / 简介 / 头像（管理员）", trailing = { Text("即将支持") })
    // The divider is dropped for owners because the leave cell below is hidden for them, which
    // leaves this cell last.
    if (canInvite) GCell("小组二维码", subtitle = "我的邀请码 / 复制链接", chevron = true,
        divider = !context.isOwner, onClick = onGroupQr)
    if (!context.isOwner) GCell("退出小组", subtitle = "需要新的邀请才能重新加入", chevron = true,
        onClick = remember { { showLeave.value = true } })
}
