/*
 * Renders one group's detail page. It finds the server context in the session whose id matches
 * serverId, then loads extra info, an active-member count and the activity list once per serverId.
 * From these it lays out a header, two activity sections, an info card and feedback text. All
 * state is held in remembered Compose states inside GroupDetailScreen. Some are kept as
 * MutableState objects so they can be handed to GroupDetailCards and leaveGroup instead of plain
 * values. Leaving goes through a confirmation dialog that launches leaveGroup in the screen's
 * coroutine scope.
 */
package dev.gather.android.features.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarShape
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GCell
import dev.gather.android.designsystem.components.GSectionHeader
import dev.gather.android.designsystem.components.GStatusPill
import dev.gather.android.designsystem.components.GStatusTone
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 小组详情：头部信息、活动列表、小组信息卡片与退出确认。
 */
@Composable
fun GroupDetailScreen(
    session: AppSession?,
    serverId: String,
    onBack: () -> Unit,
    onCreateActivity: () -> Unit = {},
    onOpenActivity: (String) -> Unit = {},
    onInvite: () -> Unit = {},
) {
    // Tied to this composition, so the leave coroutine launched from the dialog is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Looked up again on every recomposition; it is null when there is no session or no server has
    // this id, which leads to the not-found message below.
    val server = session?.servers?.firstOrNull { it.serverId == serverId }
    var serverInfo by remember { mutableStateOf<ServerInfoDto?>(null) }
    var memberCount by remember { mutableStateOf<Int?>(null) }
    var activities by remember { mutableStateOf<List<ActivityDto>>(emptyList()) }
    // The state objects are kept beside their delegated vars because the objects themselves are
    // passed to GroupDetailCards and leaveGroup.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val successMessageState = remember { mutableStateOf<String?>(null) }
    val successMessage by successMessageState
    val showLeaveConfirmState = remember { mutableStateOf(false) }
    var showLeaveConfirm by showLeaveConfirmState

    // Keyed only on serverId, so a changed session or server list does not reload. The loads run
    // one after another. Only a failed info load sets errorMessage. A failed count or activity
    // load leaves the previous value, so the member line stays hidden or the list stays as it was.
    LaunchedEffect(serverId) {
        // With no matching server there is nothing to load, and the effect ends at once.
        val activeServer = server ?: return@LaunchedEffect
        // Not wrapped in runCatching, so a throw here ends the effect before any of the loads
        // below run.
        session?.refreshServerConfig(activeServer)
        // A non-RpcError failure falls back to the generic Chinese message. A null session counts
        // as success and stores null.
        runCatching { session?.serverInfo(activeServer) }
            .onSuccess { serverInfo = it }
            .onFailure { errorMessage = (it as? RpcError)?.userMessage ?: "小组信息加载失败" }
        // Only members with isActive true are counted; for example, 5 members with 3 active gives
        // 3.
        runCatching { session?.serverMembers(activeServer)?.count { it.isActive } }
            .onSuccess { memberCount = it }
        // A null session yields an empty list rather than null.
        runCatching { session?.listActivities(activeServer) ?: emptyList() }
            .onSuccess { activities = it }
    }

    // Uses the loaded info's rule for the member's role, with an empty string when the role is
    // null. Until the info loads, or if that load fails, it falls back to the context's own flag,
    // and it is false when there is no server.
    val canInvite = serverInfo?.canInvite(server?.role.orEmpty()) ?: (server?.canInvite == true)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GatherTheme.colors.canvas)
            .testTag("gather.screen.group"),
    ) {
        // The title prefers the loaded name, then the context name, then a fixed label.
        GTopAppBar(
            title = serverInfo?.name ?: server?.name ?: "小组",
            showBack = true,
            onBack = onBack,
        )

        if (server == null) {
            Text(
                text = "小组不存在或已退出",
                color = GatherTheme.colors.textSecondary,
                modifier = Modifier.padding(GatherDimens.s6),
            )
            // Ends the outer column early, so only the top bar and the message are shown.
            return@Column
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = GatherDimens.s8),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s4),
        ) {
            // 头部信息
            GroupHeader(
                server = server,
                serverInfo = serverInfo,
                memberCount = memberCount,
                isCurrent = session?.currentServer?.serverId == server.serverId,
            )

            // 发起活动
            if (session == null || session.canCreateActivity(server)) {
                // Shown whenever there is no session, and otherwise only when the session allows
                // creation for this server.
                GButton(
                    text = "发起活动",
                    onClick = onCreateActivity,
                    modifier = Modifier.padding(horizontal = GatherDimens.s3),
                    fullWidth = true,
                )
            }

            // 活动分区
            ActivityGroup(title = "近期活动", rows = activities.filter { !it.isTerminal }, onOpen = onOpenActivity)
            // The list is split on isTerminal into upcoming and past sections; ActivityGroup draws
            // nothing for an empty side.
            ActivityGroup(title = "历史纪念册", rows = activities.filter { it.isTerminal }, onOpen = onOpenActivity)
            // Shown only when the whole list is empty, which is also the case before loading
            // finishes or after a failed load.
            if (activities.isEmpty()) {
                Text(
                    text = "还没有活动。",
                    modifier = Modifier.padding(horizontal = GatherDimens.s4),
                    color = GatherTheme.colors.textSecondary,
                    style = GatherTheme.typography.sub,
                )
            }

            // 小组信息卡片
            GCard(
                modifier = Modifier.padding(horizontal = GatherDimens.s3),
                elevation = 0.dp,
            ) {
                // The success-message and leave-dialog states are passed as MutableState objects
                // rather than as read values.
                GroupDetailCards(
                    session = session,
                    context = server,
                    canInvite = canInvite,
                    onGroupQr = onInvite,
                    status = successMessageState,
                    showLeave = showLeaveConfirmState,
                )
            }

            // 错误/反馈
            errorMessage?.let {
                // The error and success texts are independent, so both can show at once.
                Text(
                    text = it,
                    modifier = Modifier.padding(horizontal = GatherDimens.s3),
                    color = GatherTheme.colors.statusDanger,
                    style = GatherTheme.typography.sub,
                )
            }
            // successMessage is only read here; this screen never assigns it.
            successMessage?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(horizontal = GatherDimens.s3),
                    color = GatherTheme.colors.statusSuccess,
                    style = GatherTheme.typography.sub,
                )
            }
        }
    }

    // Drawn outside the columns, so the dialog shows even when the not-found branch ended the
    // layout early.
    if (showLeaveConfirm) {
        AlertDialog(
            onDismissRequest = { showLeaveConfirm = false },
            title = { Text("退出小组？") },
            text = { Text("你将无法再看到此小组的活动。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLeaveConfirm = false
                        busy = true
                        scope.launch {
                            // leaveGroup reports back through the error and busy states. busy is
                            // set to true before launching.
                            leaveGroup(server, session, onBack, errorMessageState, busyState)
                        }
                    },
                ) { Text("退出") }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveConfirm = false }) { Text("取消") }
            },
        )
    }
}

/**
 * Builds the header from the loaded info where it exists, falling back field by field to the
 * session's server context.
 */
@Composable
private fun GroupHeader(
    server: ServerContextDto,
    serverInfo: ServerInfoDto?,
    memberCount: Int?,
    isCurrent: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GatherTheme.colors.surface)
            .padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s4),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        ) {
            // Takes the first character of the name, or an empty string when the name is empty.
            // Unlike the title text, it does not fall back to serverId.
            val initials = (serverInfo?.name ?: server.name).take(1)
            GAvatar(
                name = initials,
                size = GAvatarSize.XLarge,
                shape = GAvatarShape.Rounded,
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2),
                ) {
                    // A loaded name is used as is. Only the context name falls back to serverId
                    // when it is blank.
                    Text(
                        text = serverInfo?.name ?: server.name.ifBlank { server.serverId },
                        style = GatherTheme.typography.heading,
                        color = GatherTheme.colors.textPrimary,
                    )
                    if (isCurrent) {
                        GStatusPill(text = "当前", tone = GStatusTone.Brand)
                    }
                }
                // Hidden until the count loads, and for good if that load failed.
                if (memberCount != null) {
                    Text(
                        text = "$memberCount 位成员",
                        style = GatherTheme.typography.sub,
                        color = GatherTheme.colors.textSecondary,
                    )
                }
            }
        }
        // The elvis only falls back on null, so a loaded but blank description hides the text
        // without consulting the context's description.
        if (!(serverInfo?.description ?: server.description).isNullOrBlank()) {
            Text(
                text = serverInfo?.description ?: server.description.orEmpty(),
                color = GatherTheme.colors.textSecondary,
                style = GatherTheme.typography.body,
            )
        }
        (serverInfo?.announcement?.takeIf { it.isNotBlank() })?.let {
            // The announcement comes only from the loaded info; a blank value is treated as
            // absent.
            Text(
                text = "公告：$it",
                color = GatherTheme.colors.statusWarn,
                style = GatherTheme.typography.sub,
            )
        }
    }
}

/**
 * Draws one titled card of activity rows; with no rows it emits nothing, not even the header.
 */
@Composable
private fun ActivityGroup(title: String, rows: List<ActivityDto>, onOpen: (String) -> Unit) {
    if (rows.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s2)) {
        GSectionHeader(title = title)
        GCard(
            modifier = Modifier.padding(horizontal = GatherDimens.s3),
            elevation = 0.dp,
        ) {
            // At most eight rows are drawn, and every row but the last drawn one gets a divider.
            // With 10 activities, indices 0 to 7 are drawn and dividers appear on 0 to 6. The
            // subtitle appends the capacity only when it is positive.
            rows.take(8).forEachIndexed { index, activity ->
                GCell(
                    title = activity.title.ifBlank { "（无标题）" },
                    subtitle = formatTime(activity.startsAt) +
                        if (activity.capacity > 0) " · 上限 ${activity.capacity}" else "",
                    trailing = { ActivityStatusPill(activity) },
                    showChevron = true,
                    showDivider = index < rows.take(8).size - 1,
                ) {
                    // Passes only the id; the caller decides how to open the activity.
                    onOpen(activity.activityId)
                }
            }
        }
    }
}

/**
 * Treats the value as epoch seconds and multiplies by 1000 for Date's milliseconds, so 90 becomes
 * 90000 ms. Zero or negative means the time is not set. A new formatter is built on each call and
 * uses the device's default time zone.
 */
private fun formatTime(seconds: Long): String =
    if (seconds <= 0) "时间待定" else SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(seconds * 1000))
