/*
 * Shows one activity's detail: its state, hero info, roster of enrollments and a bottom sheet of
 * actions. On entry, and whenever the server or activity id changes, a launched effect fetches the
 * activity, enrollments and profiles into remembered states, and every view below reads from them.
 * The enroll or cancel button, the organizer's confirm button and the state buttons call the
 * session and then re-fetch, so counts and labels follow the server. A shared busy flag disables
 * the main button while a call runs, and one error state collects messages from every action.
 */
package dev.gather.android.features.activities

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.gather.android.R
import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarShape
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.components.GBottomSheet
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonSize
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GIcon
import dev.gather.android.designsystem.components.GRichText
import dev.gather.android.designsystem.components.GSectionHeader
import dev.gather.android.designsystem.components.GStatusPill
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.EnrollmentDto
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.toHex
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import dev.gather.core.canTransition
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Activity detail + enrollment + state transitions. */
@Composable
fun ActivityDetailScreen(
    session: AppSession?,
    serverId: String,
    activityId: String,
    onBack: () -> Unit,
    onDiscussion: (() -> Unit)? = null,
    onFormal: (() -> Unit)? = null,
    onCheckin: (() -> Unit)? = null,
    onReview: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
) {
    // The server context is looked up by id. When none matches, nothing is fetched, so the screen
    // stays on its loading or error text.
    val dto = session?.servers?.firstOrNull { it.serverId == serverId }
    // These states are remembered without keys, so they survive recomposition. They are filled
    // only by the reload helpers.
    val activity = remember { mutableStateOf<ActivityDto?>(null) }
    val enrollments = remember { mutableStateOf<List<EnrollmentDto>>(emptyList()) }
    val profiles = remember { mutableStateOf<Map<String, GlobalProfileDto>>(emptyMap()) }
    // Null means the user has not tapped the sheet handle yet. The shown value is then derived
    // below.
    val panelExpanded = remember { mutableStateOf<Boolean?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Returns without fetching when there is no server context. The activity then stays null and
    // the screen keeps showing its loading text.
    suspend fun reload() {
        if (dto == null) return
        reload(dto, session, activityId, activity, enrollments, profiles)
    }

    // Keyed on both ids, so a change to either cancels the running fetch and starts a new one.
    LaunchedEffect(serverId, activityId) {
        // Any failure but cancellation is caught. Only an RpcError supplies its own message, and
        // everything else shows the generic load error.
        runCatching {
            reload()
        }.onFailure { if (it is CancellationException) throw it; error.value = (it as? RpcError)?.userMessage ?: "活动加载失败" }
    }

    val a = activity.value
    // Keys are compared as hex strings: the session's public key against each enrollment's key and
    // against the organizer's key.
    val myKey = session?.identity?.publicKeyHex()
    val enrolledCount = enrollments.value.count { it.isEnrolled }
    val myEnrollment = enrollments.value.firstOrNull { it.userPublicKey.toHex() == myKey }
    val isOrganizer = a?.organizerPublicKey?.toHex() == myKey
    // Comparing with false excludes a null activity as well as a terminal one.
    val showsOrganizerPanel = isOrganizer && a?.isTerminal == false
    // Example: an organizer with no tap yet gets false, so the panel starts collapsed. Any other
    // user gets true.
    val panelExpandedValue = panelExpanded.value ?: !isOrganizer

    Column(
        modifier = Modifier.fillMaxSize().background(GatherTheme.colors.canvas)
            .testTag("gather.screen.activity.detail"),
    ) {
        GTopAppBar(
            title = a?.title ?: "活动详情",
            showBack = true,
            onBack = onBack,
            actions = {
                if (onEdit != null && a?.isTerminal == false && isOrganizer) {
                    GButton("编辑", onEdit, style = GButtonStyle.Text, size = GButtonSize.Inline, textStyle = GatherTheme.typography.sub)
                }
            },
        )
        // Early return from the column leaves only the top bar plus either the load error or the
        // loading text.
        if (dto == null || a == null) {
            Text(error.value ?: "加载中…", modifier = Modifier.padding(GatherDimens.s6), color = GatherTheme.colors.textSecondary)
            return@Column
        }

        // weight(1f) gives the scrolling content whatever height the bottom sheet leaves over.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s4),
        ) {
            if (a.stateNumber == 4) StateBanner("签到开放中 · 组织者已开始活动")
            if (a.stateNumber == 6) StateBanner("活动已归档，讨论区只读")
            if (a.stateNumber == 7) StateBanner("活动已取消，仅供查看")

            Hero(a, enrolledCount)
            RosterSection(enrollments.value, a.organizerPublicKey, myKey, profiles.value)
            error.value?.let {
                Text(it, modifier = Modifier.padding(horizontal = GatherDimens.s3), color = GatherTheme.colors.statusDanger, style = GatherTheme.typography.sub)
            }

            Spacer(Modifier.height(GatherDimens.s8))
        }

        // The sheet is always expanded. Tapping its handle toggles the organizer panel, and only
        // when that panel is shown.
        GBottomSheet(
            expanded = true,
            onHandleTap = { if (showsOrganizerPanel) panelExpanded.value = !panelExpandedValue },
            modifier = Modifier.fillMaxWidth(),
            header = {
                PanelSummary(enrollments.value.filter { it.isEnrolled }, a.capacity, profiles.value, showsOrganizerPanel, panelExpandedValue)
            },
            handleActionVisible = showsOrganizerPanel,
        ) {
            // Each button takes weight(1f), so two or three buttons split the row evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(GatherDimens.s3), verticalAlignment = Alignment.Top) {
            // State 4 always shows check-in, whatever the user's enrollment. With no onCheckin
            // callback the tap does nothing.
            if (a.stateNumber == 4) {
                GButton("签到", { onCheckin?.invoke() }, Modifier.weight(1f), enabled = !busy.value, fullWidth = true)
            } else if (a.stateNumber in 5..6 && onReview != null && (a.reviewArchivedAt == 0L || isOrganizer)) {
                GButton("回顾空间", onReview, Modifier.weight(1f), fullWidth = true)
            } else {
                // Order matters: a terminal activity wins over any enrollment, and an enrolled
                // entry wins over a waitlist one.
                val label = when {
                    a.isTerminal -> "已结束"
                    myEnrollment?.isEnrolled == true -> "取消报名"
                    myEnrollment?.isWaitlist == true -> "退出候补"
                    else -> "去报名"
                }
                // busy is set before the coroutine starts, so the button is disabled and shows
                // loading right away. This blocks a second tap from starting a parallel call.
                GButton(
                    label,
                    onClick = {
                        busy.value = true; error.value = null
                        scope.launch {
                            try {
                                // Checked inside the coroutine. A blank id or missing context or
                                // session only sets an error message and makes no call.
                                if (activityId.isBlank() || dto == null) {
                                    error.value = "活动信息不完整"
                                } else if (session == null) {
                                    error.value = "未创建身份，请先在入会时生成"
                                } else {
                                    toggleEnrollment(myEnrollment, session, activityId, dto, activity, enrollments, profiles, error, busy)
                                }
                            } finally {
                                // Runs on normal return, throw or cancellation, so the button
                                // always becomes usable again.
                                busy.value = false
                            }
                        }
                    },
                    Modifier.weight(1f),
                    loading = busy.value,
                    enabled = !busy.value && !a.isTerminal,
                    fullWidth = true,
                )
            }
            // confirmedAt above 0 marks a confirmed activity, and only then is the formal-group
            // button offered.
            if (a.confirmedAt > 0 && onFormal != null) {
                GButton("正式群", onFormal, Modifier.weight(1f), style = GButtonStyle.Secondary, fullWidth = true)
            }
            if (onDiscussion != null) GButton("讨论区", onDiscussion, Modifier.weight(1f), style = GButtonStyle.Secondary, fullWidth = true)
            }

            // The organizer actions appear only when the panel applies to this user and is
            // currently expanded.
            if (showsOrganizerPanel && panelExpandedValue) {
                OrganizerActions(a, session, serverId, onRefresh = {
                    scope.launch {
                        // Uses the quiet reload, so a failed refresh leaves the old data in place
                        // and sets no error.
                        reloadActivityDetailQuietly(dto, session, activityId, activity, enrollments, profiles)
                    }
                }, onError = { error.value = it })
            }
        }
    }
}

/**
 * The activity summary card: state pill, title with a fallback for a blank title, time, group,
 * capacity line and details.
 */
@Composable private fun Hero(dto: ActivityDto, enrolledCount: Int) {
    Column(
        modifier = Modifier.fillMaxWidth().background(GatherTheme.colors.surface).padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s4),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
    ) {
        GStatusPill(dto.stateLabel, tone = dto.tone())
        Text(dto.title.ifBlank { "（无标题）" }, color = GatherTheme.colors.textPrimary, style = GatherTheme.typography.heading)
        MetaRow("时间", formatTime(dto.startsAt))
        MetaRow("小组", dto.groupName)
        // Capacity 0 or below reads as unlimited. Example: capacity 20 with 3 enrolled gives the
        // "上限 20 人 · 已报 3" line.
        MetaRow("人数", "上限 " + (if (dto.capacity > 0) "${dto.capacity} 人" else "不限") + " · 已报 $enrolledCount")
        HorizontalDivider(Modifier.padding(vertical = GatherDimens.s2), thickness = GatherDimens.hairline, color = GatherTheme.colors.borderDefault)
        if (dto.details.isBlank()) {
            Text("（无详情）", color = GatherTheme.colors.textSecondary, style = GatherTheme.typography.body)
        } else {
            GRichText(dto.details)
        }
    }
}

/**
 * label gets a fixed width, so the values of all rows line up in one column.
 */
@Composable private fun MetaRow(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(GatherDimens.s7), color = GatherTheme.colors.textSecondary, style = GatherTheme.typography.sub)
        Text(value, color = GatherTheme.colors.textPrimary, style = GatherTheme.typography.sub)
    }
}

/**
 * Two paddings on purpose: the first is the outer margin, applied before the background, and the
 * second is the inner space inside the tinted rounded box.
 */
@Composable private fun StateBanner(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(horizontal = GatherDimens.s3, vertical = GatherDimens.s2)
            .background(GatherTheme.colors.surfaceMuted, GatherTheme.shapes.md)
            .padding(horizontal = GatherDimens.s3, vertical = GatherDimens.s2),
        color = GatherTheme.colors.textSecondary,
        style = GatherTheme.typography.sub,
    )
}

/**
 * The caller passes only enrolled entries, so the count leaves out the waitlist.
 */
@Composable private fun PanelSummary(
    list: List<EnrollmentDto>,
    capacity: Int,
    profiles: Map<String, GlobalProfileDto>,
    canToggle: Boolean,
    expanded: Boolean,
) {
    // The spacer pushes the avatars and chevron to the right edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "已报 ${list.size}" + (if (capacity > 0) " / 上限 $capacity" else ""),
            color = GatherTheme.colors.textSecondary,
            style = GatherTheme.typography.sub,
        )
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(GatherDimens.s1), verticalAlignment = Alignment.Top) {
            // Example: 5 enrolled gives 3 small avatars, then the "+2" pill. An avatar without a
            // profile gets an empty initial.
            list.take(3).forEach { enrollment ->
                val profile = profiles[enrollment.userPublicKey.toHex()]
                GAvatar(profile?.displayName?.take(1).orEmpty(), avatar = profile?.avatar, size = GAvatarSize.Small, shape = GAvatarShape.Circle)
            }
            if (list.size > 3) {
                Text(
                    "+${list.size - 3}",
                    Modifier.background(GatherTheme.colors.surfaceMuted, GatherTheme.shapes.pill)
                        .padding(horizontal = GatherDimens.s2, vertical = GatherDimens.s1),
                    color = GatherTheme.colors.textSecondary,
                    style = GatherTheme.typography.mini,
                )
            }
        }
        // The chevron shows only for the organizer panel: down when expanded, up when collapsed.
        if (canToggle) {
            GIcon(
                drawable = if (expanded) R.drawable.ic_content_chevron_down else R.drawable.ic_content_chevron_up,
                contentDescription = if (expanded) "收起组织者操作" else "展开组织者操作",
                size = GatherDimens.iconSm,
                tint = GatherTheme.colors.textTertiary,
            )
        }
    }
}

/**
 * Lists waitlisted entries too, but at most the first 8 of the list.
 */
@Composable private fun RosterSection(list: List<EnrollmentDto>, organizerKey: ByteArray, myKey: String?, profiles: Map<String, GlobalProfileDto>) {
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s2)) {
        GSectionHeader("报名情况")
        GCard(Modifier.padding(horizontal = GatherDimens.s3), 0.dp) {
            if (list.isEmpty()) {
                Text("还没有人报名。", modifier = Modifier.padding(GatherDimens.s4), color = GatherTheme.colors.textSecondary, style = GatherTheme.typography.sub)
            } else {
                list.take(8).forEachIndexed { idx, enrollment ->
                    val hex = enrollment.userPublicKey.toHex()
                    val me = hex == myKey
                    val org = hex == organizerKey.toHex()
                    val profile = profiles[hex]
                    val profileName = profile?.displayName?.takeIf(String::isNotBlank)
                    // Fallbacks for the name: the current user always shows as "我". Others show
                    // their non-blank profile name, or else a member label with the first 4 hex
                    // characters of their key.
                    val display = if (me) "我" else profileName ?: "成员 ${hex.take(4)}"
                    // For the organizer the role line says organizer. The right-hand badge still
                    // shows their enrolled or waitlist status.
                    val role = if (org) "组织者" else if (enrollment.isEnrolled) "已报名" else "候补"
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s3),
                        horizontalArrangement = Arrangement.spacedBy(GatherDimens.s3),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        GAvatar(if (me) "我" else profile?.displayName?.take(1).orEmpty(), avatar = profile?.avatar, size = GAvatarSize.Medium, shape = GAvatarShape.Circle)
                        Column(Modifier.weight(1f)) {
                            Text(display, color = GatherTheme.colors.textPrimary, style = GatherTheme.typography.body)
                            Text(role, color = GatherTheme.colors.textSecondary, style = GatherTheme.typography.sub)
                        }
                        Text(
                            if (enrollment.isEnrolled) "已报名" else "候补",
                            color = if (enrollment.isEnrolled) GatherTheme.colors.statusSuccess else GatherTheme.colors.statusWarn,
                            style = GatherTheme.typography.mini,
                        )
                    }
                    // The last visible row gets no divider. Example: with 10 entries only 8 rows
                    // show, and dividers follow rows 0 through 6.
                    if (idx < minOf(list.size, 8) - 1) HorizontalDivider(Modifier.padding(horizontal = GatherDimens.s4), thickness = GatherDimens.hairline, color = GatherTheme.colors.borderDefault)
                }
            }
        }
    }
}

/**
 * Repeats the caller's organizer check and needs a matching server context. With neither a confirm
 * nor a legal move, it renders nothing.
 */
@Composable private fun OrganizerActions(dto: ActivityDto, session: AppSession?, serverId: String, onRefresh: () -> Unit, onError: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    if (session?.identity?.publicKeyHex() != dto.organizerPublicKey.toHex()) return
    val serverDto = session?.servers?.firstOrNull { it.serverId == serverId } ?: return
    val targets = listOf(
        4 to "开始",
        5 to "结束",
        6 to "归档",
        7 to "取消",
    )
    // canTransition is wrapped so that a throw counts as not allowed. Only target states reachable
    // from the current one become buttons.
    val moves = targets.filter { (state, _) -> runCatching { canTransition(dto.stateNumber, state) }.getOrDefault(false) }
    // Confirm is offered only in state 2 while confirmedAt is still 0.
    val canConfirm = dto.stateNumber == 2 && dto.confirmedAt == 0L
    if (moves.isEmpty() && !canConfirm) return
    Row(horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2), verticalAlignment = Alignment.Top) {
        if (canConfirm) {
            GButton("确认成行", onClick = { scope.launch { runConfirmActivity(session, dto, serverDto, onRefresh, onError) } }, size = GButtonSize.Small)
        }
        // Each target number maps to the state name string sent to updateActivityState. Only the
        // numbers 4 to 7 produce a call.
        moves.forEach { (n, label) ->
            GButton(label, onClick = {
                val s = when (n) { 4 -> "ACTIVITY_STATE_ONGOING"; 5 -> "ACTIVITY_STATE_REVIEW"; 6 -> "ACTIVITY_STATE_ARCHIVED"; 7 -> "ACTIVITY_STATE_CANCELLED"; else -> null }
                if (s != null) scope.launch { runUpdateActivityState(session, serverDto, dto, s, onRefresh, onError) }
            }, style = GButtonStyle.Secondary, size = GButtonSize.Small)
        }
    }
}

// Loads the activity, its enrollments and the enrolled members' profiles.
private suspend fun reload(
    dto: ServerContextDto,
    session: AppSession?,
    activityId: String,
    activity: MutableState<ActivityDto?>,
    enrollments: MutableState<List<EnrollmentDto>>,
    profiles: MutableState<Map<String, GlobalProfileDto>>,
) {
    // The three fetches run in order. With a null session the activity becomes null and both
    // collections become empty.
    activity.value = session?.getActivity(activityId, dto)
    val list = session?.enrollments(activityId, dto).orEmpty()
    enrollments.value = list
    // The keys passed cover every enrollment, waitlisted or not, and the roster looks profiles up
    // by hex key.
    profiles.value = session?.loadProfiles(list.map { it.userPublicKey }).orEmpty()
}

/**
 * runCatching discards any failure, so callers get no error message and the states keep their last
 * values.
 */
private suspend fun reloadActivityDetailQuietly(
    context: ServerContextDto,
    session: AppSession?,
    activityId: String,
    activity: MutableState<ActivityDto?>,
    enrollments: MutableState<List<EnrollmentDto>>,
    profiles: MutableState<Map<String, GlobalProfileDto>>,
) {
    runCatching {
        reload(
            dto = context,
            session = session,
            activityId = activityId,
            activity = activity,
            enrollments = enrollments,
            profiles = profiles,
        )
    }
}

/**
 * Any existing enrollment leads to cancelEnrollment, whether it is enrolled or waitlisted. Only a
 * missing one enrolls.
 */
private suspend fun toggleEnrollment(
    myEnrollment: EnrollmentDto?,
    session: AppSession?,
    activityId: String,
    context: ServerContextDto,
    activity: MutableState<ActivityDto?>,
    enrollments: MutableState<List<EnrollmentDto>>,
    profiles: MutableState<Map<String, GlobalProfileDto>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
        // A null session skips both calls but still reloads. The reload runs only if enroll or
        // cancel returned without throwing.
        // After the mutation, the activity, roster and profiles are
        // all re-fetched so the counts, labels and avatars match the
        // server.
        runCatching {
            if (myEnrollment != null) {
                session?.cancelEnrollment(activityId, context)
            } else {
                session?.enroll(activityId, context)
            }
            reload(context, session, activityId, activity, enrollments, profiles)
        }.onFailure { error.value = (it as? RpcError)?.userMessage ?: "操作失败" }
        // Cleared here and again in the caller's finally block. Both run on the same path.
        busy.value = false
    }

/**
 * onChanged runs only when confirmActivity returns without throwing. On failure the throwable's
 * own message is shown, or a fallback when it has none.
 */
private suspend fun runConfirmActivity(
    session: AppSession?,
    activity: ActivityDto,
    context: ServerContextDto,
    onChanged: () -> Unit,
    onError: (String) -> Unit,
) {
    runCatching {
        session?.confirmActivity(activity.activityId, context)
        onChanged()
    }.onFailure {
        onError(it.message ?: "确认成行失败")
    }
}

/**
 * The target state is passed as its name string. onChanged runs only after the update returns
 * without throwing, and on failure the throwable's message or a fallback goes to onError.
 */
private suspend fun runUpdateActivityState(
    session: AppSession?,
    context: ServerContextDto,
    activity: ActivityDto,
    state: String,
    onChanged: () -> Unit,
    onError: (String) -> Unit,
) {
    runCatching {
        session?.updateActivityState(context, activity, state)
        onChanged()
    }.onFailure {
        onError(it.message ?: "状态更新失败")
    }
}
