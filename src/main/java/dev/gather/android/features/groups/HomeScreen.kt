/*
 * Builds the home screen from an optional AppSession. Joined servers are read straight from the
 * session, while the cross-server upcoming list is local state that a coroutine effect fills. A
 * lifecycle observer refreshes pending joins and servers on every resume. Pull-to-refresh bumps a
 * counter that reruns the same effect with an extra refresh first. With no servers the body shows
 * an empty state with join and discover buttons; otherwise it shows the groups card, the upcoming
 * card when non-empty, and a discover link, reporting navigation only through the callback
 * parameters.
 */
package dev.gather.android.features.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.gather.android.R
import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GChipStyle
import dev.gather.android.designsystem.components.GEmptyState
import dev.gather.android.designsystem.components.GHairlineDivider
import dev.gather.android.designsystem.components.GListRow
import dev.gather.android.designsystem.components.GSectionHeader
import dev.gather.android.designsystem.components.GStatusChip
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.ActivityDto
import dev.gather.android.session.AppSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 首页（Gather）。
 *
 * 有已加入小组时：「我的小组」列表 + 「接下来」跨服活动区块 + 「发现公开小组」入口；
 * 没有小组时：[GEmptyState] + 加入小组 / 发现公开小组 两个按钮 + 微标注。
 * TopAppBar「+」→ 加入。活动卡点击交 [onOpenActivity] 钩子。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    session: AppSession? = null,
    onJoin: () -> Unit,
    onDiscover: () -> Unit,
    onGroup: (serverId: String) -> Unit,
    onOpenActivity: (serverId: String, activityId: String) -> Unit = { _, _ -> },
) {
    // Read on each recomposition; a null session behaves like one with no servers, so the
    // empty-state branch is shown.
    val servers = session?.servers.orEmpty()
    // Replaced only by the effect below, so it starts empty and keeps the last fetched list until
    // a newer pass finishes.
    var upcoming by remember { mutableStateOf<List<ActivityDto>>(emptyList()) }
    // Pull-to-refresh state：refreshKey 每刷新一次 +1 让 LaunchedEffect 重跑拉新数据；refreshing 由拉取
    // 结束时复位，PTR indicator 跟它同步显示/隐藏（首次进页 refreshKey=0）。
    var refreshKey by remember { mutableStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    // Read once here and reused by the background, bar icon, texts and links below.
    val colors = GatherTheme.colors
    // This scope belongs to the composition, so refreshes launched on resume are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // resume → 刷 pending 加入 + 重拉 servers
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a different lifecycle owner disposes the old observer and registers a
    // new one.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Both calls run in order inside one coroutine; only the server refresh has its
                // failure swallowed.
                scope.launch {
                    session?.refreshPendingJoins()
                    runCatching { session?.refreshServers() }
                }
            }
        }
        // Lifecycle brings a new observer up to the current state, so if the screen is already
        // resumed this fires ON_RESUME right away.
        lifecycleOwner.lifecycle.addObserver(obs)
        // Removing on dispose stops a disposed screen from launching refreshes on later resumes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    // The effect is cancelled and relaunched when the id list or the counter changes; renaming a
    // server alone does not rerun it. If the refresh below changes the id list, the running pass
    // is cancelled and a new one starts, still with refreshKey above 0.
    LaunchedEffect(servers.map { it.serverId }, refreshKey) {
        // 下拉刷新（refreshKey>0）时顺带把已加入小组列表重拉一遍；
        // 首次进页（refreshKey=0）跳过，避免冗余请求。
        if (refreshKey > 0) {
            // Each call is wrapped on its own, so a failing pending-join refresh does not skip the
            // server refresh.
            runCatching { session?.refreshPendingJoins() }
            runCatching { session?.refreshServers() }
        }
        // 汇总：拉每个已加入 server 的活动（失败的 server 视为无活动）→ 过滤已结束的 → 按 startsAt 升序。
        val allUpcoming = session?.servers.orEmpty().flatMap { server ->
            runCatching { session?.listActivities(server) }.getOrNull().orEmpty()
        }.filter { !it.isTerminal }.sortedBy { it.startsAt }
        // Example: server A returns activities starting at 300 and 100 and server B throws. B then
        // adds nothing, and upcoming becomes [100, 300]. A terminal activity at 50 would have been
        // dropped before sorting.
        upcoming = allUpcoming
        // Reset only after a full pass, including the first entry. Because onRefresh ignores pulls
        // while this is true, a second pull during a fetch adds no extra refresh.
        refreshing = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .testTag("gather.screen.home"),
    ) {
        // The plus action calls the same onJoin as the join buttons in the body.
        GTopAppBar(
            title = "首页",
            largeTitle = true,
            showDivider = false,
            actions = {
                IconButton(
                    onClick = onJoin,
                    modifier = Modifier.testTag("home.add"),
                ) {
                    Icon(Icons.Outlined.Add, contentDescription = null, tint = colors.brandInk)
                }
            },
        )
        // The indicator follows refreshing alone, and the resume-triggered refresh never sets it,
        // so those refreshes run without a visible spinner.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                if (!refreshing) {
                    // Setting refreshing first shows the indicator at once. Bumping the key, for
                    // example from 0 to 1 on the first pull, is what sends the effect down its
                    // refreshKey > 0 path.
                    refreshing = true
                    refreshKey += 1
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .testTag("home.pullToRefresh"),
        ) {
            // PTR 内容必须可滚（即便内容不足一屏）才能拉出 pull 阈值，所以整个内容 column 包 verticalScroll。
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s3),
                verticalArrangement = Arrangement.spacedBy(GatherDimens.s5),
            ) {
                // This branch never shows the upcoming card, even if upcoming still holds items
                // from an earlier pass.
                if (servers.isEmpty()) {
                    Column(
                        Modifier.padding(top = GatherDimens.s8),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(GatherDimens.s3),
                    ) {
                        GEmptyState(
                            icon = R.drawable.ic_empty_home,
                            title = "还没有小组",
                            message = "扫码加入朋友的线下小组，或粘贴邀请链接。",
                        )
                        GButton("加入小组", onClick = onJoin, fullWidth = true)
                        GButton("发现公开小组", style = GButtonStyle.Secondary, onClick = onDiscover, fullWidth = true)
                        // Informational text only; no action is attached.
                        Text(
                            "创建我的小组将在管理台工作项提供。",
                            color = colors.textTertiary,
                            style = GatherTheme.typography.mini,
                        )
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s2)) {
                        GSectionHeader(
                            title = "我的小组",
                            action = {
                                TextButton(onClick = onJoin) { Text("加入") }
                            },
                        )
                        GCard(contentPadding = 0.dp) {
                            // A divider goes before every row but the first, so n servers get n -
                            // 1 dividers.
                            servers.forEachIndexed { i, server ->
                                if (i > 0) {
                                    Box(Modifier.padding(start = 72.dp)) { GHairlineDivider() }
                                }
                                // An empty name falls back to the first 12 characters of the
                                // server id for the title and to "○" for the avatar. Tapping
                                // anywhere on the row reports the server id through onGroup.
                                GListRow(
                                    title = server.name.ifEmpty { server.serverId.take(12) },
                                    subtitle = null,
                                    leading = {
                                        GAvatar(
                                            text = server.name.ifEmpty { "○" },
                                            size = GAvatarSize.Row,
                                        )
                                    },
                                    trailing = {
                                        Icon(
                                            Icons.Outlined.ChevronRight,
                                            contentDescription = null,
                                            tint = MaterialTheme.colorScheme.outline,
                                        )
                                    },
                                    modifier = Modifier.clickable { onGroup(server.serverId) },
                                )
                            }
                        }
                    }
                    // 接下来（跨服汇总，按 startsAt 升序）：有可去的活动才显示区块；空时整段隐藏。
                    if (upcoming.isNotEmpty()) {
                        Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s2)) {
                            GSectionHeader(title = "接下来")
                            GCard(contentPadding = 0.dp) {
                                // Uses the same divider rule as the groups card, with a 16 dp
                                // inset. Each row passes both the server id and the activity id,
                                // because activities from different servers are listed together.
                                upcoming.forEachIndexed { i, ev ->
                                    if (i > 0) { Box(Modifier.padding(start = 16.dp)) { GHairlineDivider() } }
                                    // An empty title shows "活动". The chip shows the activity's
                                    // state label.
                                    GListRow(
                                        title = ev.title.ifEmpty { "活动" },
                                        subtitle = formatHomeTime(ev.startsAt),
                                        trailing = {
                                            GStatusChip(text = ev.stateLabel, style = GChipStyle.Status)
                                        },
                                        onClick = { onOpenActivity(ev.serverId, ev.activityId) },
                                    )
                                }
                            }
                        }
                    }
                    // The click modifier comes before the padding, so taps on the padded area also
                    // trigger onDiscover.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onDiscover)
                            .padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "发现公开小组（搜索，非推荐）",
                            color = colors.brandInk,
                            style = GatherTheme.typography.sub,
                        )
                    }
                }
            }
        }
    }
}

/** 秒时间戳转首页展示时间；非正值视为「时间待定」。 */
private fun formatHomeTime(sec: Long): String {
    // Zero and negative timestamps both return the placeholder, so an unset startsAt of 0 never
    // renders as the epoch.
    if (sec <= 0) return "时间待定"
    // Seconds are multiplied by 1000 because Date takes milliseconds; for example, 60 becomes
    // Date(60000). The pattern fixes the Chinese month and day labels, while the time zone is the
    // device default.
    val date = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(sec * 1000))
    return date
}
