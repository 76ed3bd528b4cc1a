/*
 * Shows activities gathered from every server in the session, grouped into sections by state
 * number. A LaunchedEffect keyed on the server ids, the current server id and a refresh counter
 * does the loading, and a pull-to-refresh bumps that counter. Each load requests every server at
 * once and flattens the results into one Compose state list. The body then shows loading text, an
 * empty state, or up to three sections drawn by ActivitySection. Each row gets a status pill
 * coloured by tone() and a start time from formatTime, which takes epoch seconds.
 */
package dev.gather.android.features.activities

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import dev.gather.android.R
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GCell
import dev.gather.android.designsystem.components.GEmptyAction
import dev.gather.android.designsystem.components.GEmptyState
import dev.gather.android.designsystem.components.GIcon
import dev.gather.android.designsystem.components.GSectionHeader
import dev.gather.android.designsystem.components.GStatusPill
import dev.gather.android.designsystem.components.GStatusTone
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.ActivityDto
import dev.gather.android.session.AppSession

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

@Composable
fun ActivitiesScreen(
    session: AppSession?,
    onOpen: (serverId: String, activityId: String) -> Unit,
    onCreate: (serverId: String) -> Unit,
    onOpenHome: () -> Unit = {},
) {
    // Each load replaces this list as a whole, so rows from a previous load never mix with new
    // ones.
    var activities by remember { mutableStateOf<List<ActivityDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // A load resets this flag at its start, and any server whose request throws sets it again.
    var partialFailure by remember { mutableStateOf(false) }
    // This counter only grows. At 0 the effect skips refreshServers, so only a pull adds the extra
    // server-list refresh.
    var refreshKey by remember { mutableStateOf(0) }
    // This is true from a pull until the load it started finishes.
    var refreshing by remember { mutableStateOf(false) }
    val servers = session?.servers ?: emptyList()
    // Falls back to the first server when the session names none. It is null only when there are
    // no servers.
    val currentServer = session?.currentServer ?: servers.firstOrNull()
    val colors = GatherTheme.colors

    // Changing any key cancels the running load and starts a new one. Keying on the id list means
    // a new list with the same ids does not restart it.
    LaunchedEffect(servers.map { it.serverId }, currentServer?.serverId, refreshKey) {
        // During a pull-to-refresh the current list stays visible instead of the loading text.
        if (!refreshing) loading = true
        partialFailure = false
        if (refreshKey > 0) {
            runCatching { session?.refreshServers() }
        }
        // The servers are read again here so the requests use the list refreshServers may have
        // updated, not the `servers` captured at composition.
        val latestServers = session?.servers ?: emptyList()
        // Refresh the current server's config; a failure here is ignored.
        runCatching {
            session?.let { current -> currentServer?.let { current.refreshServerConfig(it) } }
        }
        // Fan out one request per joined server in parallel; a failing server only
        // sets `partialFailure` and contributes no rows.
        activities =
            if (latestServers.isEmpty()) {
                emptyList()
            } else {
                // Each child catches its own failure, so awaitAll returns once every server has
                // answered instead of failing on the first error.
                coroutineScope {
                    latestServers
                        .map { server ->
                            async {
                                val result = runCatching { session?.listActivities(server) }
                                if (result.isFailure) {
                                    partialFailure = true
                                }
                                // A null session and a failed request both give no rows for that
                                // server.
                                result.getOrNull().orEmpty()
                            }
                        }.awaitAll()
                        .flatten()
                }
            }
        // These flags clear only after every server has answered. A cancelled run never gets here,
        // and the run that replaced it clears them.
        loading = false
        refreshing = false
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.canvas).testTag("gather.screen.activities")) {
        GTopAppBar(
            title = "活动",
            large = true,
            centered = false,
            actions = {
                if (currentServer != null && (session?.canCreateActivity(currentServer) != false)) {
                    // The button appears only when a current server exists and canCreateActivity
                    // did not return false. It passes the server id seen at composition.
                    IconButton(onClick = { onCreate(currentServer.serverId) }, modifier = Modifier.size(GatherDimens.touch)) {
                        GIcon(
                            R.drawable.ic_content_plus,
                            "发起活动",
                            size = GatherDimens.iconLg,
                            tint = colors.textPrimary,
                        )
                    }
                }
            },
        )
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                if (!refreshing) {
                    // The `!refreshing` guard ignores pulls while a refresh is running, so
                    // refreshKey rises once per load.
                    refreshing = true
                    refreshKey++
                }
            },
            modifier = Modifier.fillMaxSize().testTag("activities.pullToRefresh"),
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = GatherDimens.s8),
                verticalArrangement = Arrangement.spacedBy(GatherDimens.s5),
            ) {
                // The order matters. The first load shows loading text instead of an empty state.
                // During a refresh `loading` stays false, so the old rows stay on screen.
                when {
                    loading -> {
                        Text("加载中…", modifier = Modifier.padding(GatherDimens.s6), color = colors.textSecondary)
                    }

                    // The empty-state text checks `servers` from composition, not the freshly
                    // loaded list.
                    activities.isEmpty() -> {
                        // Distinguish "no group joined yet" from "groups joined, no activities".
                        GEmptyState(
                            icon = R.drawable.ic_empty_activities,
                            title = "还没有活动",
                            description =
                                if (servers.isEmpty()) {
                                    "加入小组后，小组的活动会聚合到这里。"
                                } else {
                                    "已加入的小组还没有活动。"
                                },
                            action = GEmptyAction("去首页看看", onOpenHome),
                            modifier = Modifier.padding(top = GatherDimens.s8),
                        )
                    }

                    else -> {
                        if (partialFailure) {
                            Text(
                                "部分小组加载失败，已显示其余活动",
                                style = GatherTheme.typography.mini,
                                color = colors.statusWarn,
                                modifier = Modifier.padding(horizontal = GatherDimens.s4),
                            )
                        }

                        // States 2–4 sort by earliest start, 5 and 6–7 by latest start. Other
                        // state numbers fall in no section but still keep the list non-empty. For
                        // example, a single row with state 1 shows no sections and no empty state.
                        ActivitySection("进行中 / 即将开始", activities.filter { it.stateNumber in 2..4 }.sortedBy { it.startsAt }, onOpen)
                        ActivitySection("待回顾", activities.filter { it.stateNumber == 5 }.sortedByDescending { it.startsAt }, onOpen)
                        ActivitySection("已归档", activities.filter { it.stateNumber in 6..7 }.sortedByDescending { it.startsAt }, onOpen)
                    }
                }
            }
        }
    }
}

@Composable
private fun ActivitySection(
    title: String,
    rows: List<ActivityDto>,
    onOpen: (String, String) -> Unit,
) {
    // An empty group draws nothing, not even its header.
    if (rows.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s2)) {
        GSectionHeader(title)
        GCard(modifier = Modifier.padding(horizontal = GatherDimens.s3), contentPadding = 0.dp) {
            // Every row but the last gets a divider. With 3 rows, indices 0 and 1 get one.
            rows.forEachIndexed { idx, dto ->
                GCell(
                    headline = dto.title.ifBlank { "（无标题）" },
                    meta = dto.groupName + " · " + formatTime(dto.startsAt),
                    onClick = { onOpen(dto.serverId, dto.activityId) },
                    trailing = { GStatusPill(dto.stateLabel, tone = dto.tone()) },
                    chevron = true,
                    divider = idx < rows.lastIndex,
                )
            }
        }
    }
}

/**
 * States 2 and 3 share Brand. Unknown state numbers fall back to Neutral and look the same as
 * state 6.
 */
internal fun ActivityDto.tone(): GStatusTone =
    when (stateNumber) {
        2, 3 -> GStatusTone.Brand
        4 -> GStatusTone.Success
        5 -> GStatusTone.Warn
        6 -> GStatusTone.Neutral
        7 -> GStatusTone.Danger
        else -> GStatusTone.Neutral
    }

fun formatTime(seconds: Long): String {
    // Zero or a negative value is treated as an unscheduled time and shown as a placeholder.
    if (seconds <= 0) return "时间待定"
    // A new formatter is built on each call. It uses the device's default time zone with month/day
    // and a 24-hour clock, e.g. "3月5日 09:30".
    val sdf = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)
    // Date takes milliseconds, so seconds are multiplied by 1000. For example, 1,700,000,000 s
    // becomes 1,700,000,000,000 ms.
    return sdf.format(Date(seconds * 1000))
}
