/*
 * Shows the check-in screen for one activity. It finds the server in the session, loads the
 * activity, then builds a CheckinCoordinator that holds phase, QR, peers, check-ins, members and
 * pending items, and drives it with start followed by a one-second tick loop. The layout reads
 * coordinator properties to choose a section for each phase, and user actions (typed code, retry,
 * sync, add friend) run as coroutines on the composition scope. Friend statuses live in a local
 * map built from ConnectionCoordinator views and updated by addFriend. Closing the coordinator and
 * removing the lifecycle observer are both tied to DisposableEffect results, so each ends when its
 * keys change or the screen leaves composition.
 */
package dev.gather.android.features.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.gather.android.R
import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarShape
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonSize
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GEmptyAction
import dev.gather.android.designsystem.components.GEmptyState
import dev.gather.android.designsystem.components.GIcon
import dev.gather.android.designsystem.components.GQRCode
import dev.gather.android.designsystem.components.GSectionHeader
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.features.connection.ConnectionCoordinator
import dev.gather.android.features.connection.ConnectionStatus
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.CheckInDto
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.toHex
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Until the activity loads, only a loading text or an error state shows. The coordinator and every
 * effect that depends on it exist only once both the server and the activity are non-null.
 */
@Composable
fun CheckinScreen(
    session: AppSession,
    serverId: String,
    activityId: String,
    onBack: () -> Unit,
    onScan: () -> Unit,
    initialCode: String? = null,
    initialBucket: Long? = null,
    autoSubmit: Boolean = false,
) {
    // Recomputed from session.servers on every recomposition. It is null when no server in the
    // session has this id, which the load effect reports as an error.
    val server = session.servers.firstOrNull { it.serverId == serverId }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on serverId and activityId, so moving to another activity resets both states to null
    // and the loading text shows again until the new load finishes.
    val activityState = remember(serverId, activityId) { mutableStateOf<ActivityDto?>(null) }
    val loadErrorState = remember(serverId, activityId) { mutableStateOf<String?>(null) }

    // server?.serverId is part of the key, so the load runs again if the server appears in or
    // disappears from the session. On that later run a successful load does not clear an earlier
    // loadErrorState. The UI still shows the activity, because that branch is checked first.
    LaunchedEffect(serverId, activityId, server?.serverId) {
        val authoritativeServer = server
        if (authoritativeServer == null) {
            loadErrorState.value = "小组不存在或已退出"
            return@LaunchedEffect
        }
        // Any thrown failure is turned into a message. RpcError supplies its own userMessage, and
        // every other error gets a fixed generic text.
        runCatching {
            session.getActivity(activityId = activityId, context = authoritativeServer)
        }.onSuccess {
            activityState.value = it
        }.onFailure {
            loadErrorState.value = (it as? RpcError)?.userMessage ?: "活动加载失败"
        }
    }

    val colors = GatherTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .imePadding()
            .testTag("gather.screen.checkin"),
    ) {
        GTopAppBar(title = "签到", showBack = true, onBack = onBack)
        val activity = activityState.value
        val authoritativeServer = server
        // The activity is loaded once here and passed to the coordinator as initialActivity. Any
        // later change to it comes from the coordinator, not from this state.
        if (authoritativeServer != null && activity != null) {
            // Keyed on activity.activityId instead of the ActivityDto itself, so a reloaded
            // activity with the same id reuses the same coordinator. A change to the server,
            // session, initial code or bucket, or autoSubmit builds a new one.
            val coordinator = remember(
                authoritativeServer.serverId,
                session,
                activity.activityId,
                initialCode,
                initialBucket,
                autoSubmit,
            ) {
                CheckinCoordinator(
                    session = session,
                    context = authoritativeServer,
                    initialActivity = activity,
                    initialCode = initialCode,
                    initialBucket = initialBucket?.toULong(),
                    autoSubmit = autoSubmit,
                )
            }
            // When the coordinator key changes, Compose disposes this effect, which closes the old
            // coordinator. It happens again when the screen leaves composition.
            DisposableEffect(coordinator) { CoordinatorDisposable(coordinator) }
            // Start once, then tick every second for as long as the coordinator is alive.
            LaunchedEffect(coordinator) {
                coordinator.start()
                // The loop has no exit condition. It ends only when the effect is cancelled, which
                // happens at the delay call when the coordinator changes or the screen leaves.
                while (true) {
                    delay(1_000)
                    coordinator.tick()
                }
            }

            // These states are remembered without keys, so they persist when a new coordinator is
            // built. friendBusy holds the hex key of the row whose request is in flight, so a
            // second tap on another row replaces it.
            val showSupplement = remember { mutableStateOf(false) }
            val friendStates = remember { mutableStateOf<Map<String, ConnectionStatus>>(emptyMap()) }
            val friendBusy = remember { mutableStateOf<String?>(null) }
            val friendError = remember { mutableStateOf<String?>(null) }
            val coroutineScope = rememberCoroutineScope()
            // Remembered without keys, so this keeps the first ConnectionCoordinator instance the
            // session returned while the screen stays composed.
            val connectionCoordinator = remember { session.connectionCoordinator }

            // Runs once for each ConnectionCoordinator instance. Its result reaches friendStates
            // only when peers or checkIns next change.
            LaunchedEffect(connectionCoordinator) {
                connectionCoordinator.refresh()
            }
            // Statuses are read once each time the peers or check-in list changes (organizers'
            // rows are check-ins), and keys with no connection view count as None. The effect is
            // not keyed on connectionCoordinator's data, so a later refresh does not recompute
            // this map; the friend action patches it by hand.
            LaunchedEffect(coordinator.peers, coordinator.checkIns) {
                friendStates.value = (coordinator.peers.map { it.userPublicKey } + coordinator.checkIns.map { it.userPublicKey }).associate { peer ->
                    peer.toHex() to (
                        connectionCoordinator.view(peer)?.status
                            ?: ConnectionStatus.None
                        )
                }
            }

            // Adding an observer while the lifecycle is already resumed replays ON_RESUME to it at
            // once, so the refresh also runs on first composition, not only on returning to the
            // screen. Failures are swallowed so a failed refresh on resume leaves the current list
            // in place instead of failing the launched coroutine.
            DisposableEffect(lifecycleOwner, coordinator) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        // The coroutine runs on the composition scope, so a refresh still running
                        // is cancelled when the screen leaves composition.
                        coroutineScope.launch {
                            try {
                                coordinator.refreshOnObserve()
                            } catch (_: Throwable) {
                            }
                        }
                    }
                }
                // Paired with ObserverDisposable. Without the removal, the observer would keep
                // launching refreshes against a closed coordinator after the screen is gone.
                lifecycleOwner.lifecycle.addObserver(observer)
                ObserverDisposable(lifecycleOwner, observer)
            }

            // weight(1f) gives this column the height left under the top bar. Only this part
            // scrolls, so the app bar stays in place.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = GatherDimens.s3)
                    .padding(bottom = GatherDimens.s8),
                verticalArrangement = Arrangement.spacedBy(GatherDimens.s4),
            ) {
                CheckinBanner(phase = coordinator.phase)

                // CheckedIn, Manual and Organizer share the QR section. Inside it, organizer and
                // member differ only in their texts.
                when (coordinator.phase) {
                    CheckinPhase.Loading -> Text(
                        modifier = Modifier.padding(vertical = GatherDimens.s4),
                        text = "加载签到状态…",
                        color = colors.textSecondary,
                        style = GatherTheme.typography.sub,
                    )
                    CheckinPhase.Member -> MemberSection(
                        code = coordinator.codeInput,
                        onCodeChange = coordinator::updateCodeInput,
                        busy = coordinator.busy,
                        onScan = onScan,
                        onSubmit = { coroutineScope.launch { coordinator.submitTypedCode() } },
                    )
                    CheckinPhase.CheckedIn, CheckinPhase.Manual, CheckinPhase.Organizer ->
                        QrSection(coordinator = coordinator)
                    CheckinPhase.Closed -> Text(
                        modifier = Modifier.padding(vertical = GatherDimens.s4),
                        text = "签到将在活动开始后开放。",
                        color = colors.textSecondary,
                        style = GatherTheme.typography.body,
                    )
                    CheckinPhase.Terminal -> Text(
                        modifier = Modifier.padding(vertical = GatherDimens.s4),
                        text = "活动已结束，仅供查看。",
                        color = colors.textSecondary,
                        style = GatherTheme.typography.body,
                    )
                    CheckinPhase.Error -> GEmptyState(
                        icon = R.drawable.ic_empty_not_found,
                        title = "签到加载失败",
                        modifier = Modifier.padding(top = GatherDimens.s4),
                        description = coordinator.error ?: "请检查网络后重试。",
                        action = GEmptyAction("重试") {
                            // Retrying from the error state uses refreshForced, which passes
                            // forcePublish = true. The plain refresh used on resume and after sync
                            // does not.
                            coroutineScope.launch { coordinator.refreshForced() }
                        },
                    )
                }

                // The status message and the error are shown below every phase section. In the
                // Error phase the same error text also fills the empty state's description.
                coordinator.statusMessage?.let { message ->
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = message,
                        color = colors.statusSuccess,
                        textAlign = TextAlign.Center,
                        style = GatherTheme.typography.sub,
                    )
                }
                coordinator.error?.let { error ->
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = error,
                        color = colors.statusDanger,
                        textAlign = TextAlign.Center,
                        style = GatherTheme.typography.sub,
                    )
                }
                // The card is shown only when items are waiting. Its sync button replays the
                // outbox, then refreshes.
                if (coordinator.pendingCount > 0) {
                    PendingCard(count = coordinator.pendingCount) {
                        coroutineScope.launch { coordinator.replayAndRefresh() }
                    }
                }

                friendError.value?.let {
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = it,
                        textAlign = TextAlign.Center,
                        style = GatherTheme.typography.sub,
                        color = GatherTheme.colors.statusDanger,
                    )
                }

                // With no profile, selfUserId is empty. PeerRow treats a row as self only when the
                // row's userId is non-blank, so the empty value never matches.
                PeersSection(
                    coordinator = coordinator,
                    friendStates = friendStates.value,
                    friendBusy = friendBusy.value,
                    selfUserId = session.profile?.userId.orEmpty(),
                    onSupplement = { showSupplement.value = true },
                    onFriend = { peer, peerUserId ->
                        val key = peer.userPublicKey.toHex()
                        friendBusy.value = key
                        friendError.value = null
                        coroutineScope.launch {
                            addFriend(connectionCoordinator, peerUserId, peer, coordinator, key, friendStates, friendError, friendBusy)
                        }
                    },
                )
            }

            // The dialog only reads the current lists, so it stays in step with the coordinator's
            // members, check-ins and profiles while it is open.
            if (showSupplement.value) {
                SupplementDialog(
                    members = coordinator.members,
                    checkIns = coordinator.checkIns,
                    profiles = coordinator.profiles,
                    onDismiss = { showSupplement.value = false },
                )
            }
        } else {
            // A load error takes priority over the loading text. If no error is set and the data
            // is not ready, the loading text shows.
            loadErrorState.value?.let { message ->
                GEmptyState(
                    icon = R.drawable.ic_empty_not_found,
                    title = "签到加载失败",
                    modifier = Modifier.padding(top = GatherDimens.s8),
                    description = message,
                    action = null,
                )
            } ?: Text(
                modifier = Modifier.padding(GatherDimens.s6),
                text = "加载中…",
                color = colors.textSecondary,
                style = GatherTheme.typography.body,
            )
        }
    }
}

/**
 * Only Closed and Terminal have their own text. Every other phase, including Loading and Error,
 * shows the "check-in open" banner.
 */
@Composable
private fun CheckinBanner(phase: CheckinPhase) {
    val text = when (phase) {
        CheckinPhase.Closed -> "签到未开放（活动进行中才可签到）"
        CheckinPhase.Terminal -> "活动已结束，签到关闭"
        else -> "签到开放中 · 组织者已开始活动"
    }
    Text(
        modifier = Modifier
            .fillMaxWidth()
            .background(GatherTheme.colors.surfaceMuted, GatherTheme.shapes.md)
            .padding(horizontal = GatherDimens.s3, vertical = GatherDimens.s2),
        text = text,
        color = GatherTheme.colors.textSecondary,
        style = GatherTheme.typography.sub,
    )
}

/**
 * The hint text and the field are stacked in a centered Box. The hint is drawn only while the code
 * is empty, so it acts as a placeholder behind the field.
 */
@Composable
private fun MemberSection(
    code: String,
    onCodeChange: (String) -> Unit,
    busy: Boolean,
    onScan: () -> Unit,
    onSubmit: () -> Unit,
) {
    val colors = GatherTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s3)) {
        GButton(
            text = "扫一扫签到",
            onClick = onScan,
            modifier = Modifier.testTag("checkin.scan"),
            fullWidth = true,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(GatherTheme.shapes.md)
                .background(colors.surface)
                .border(GatherDimens.border, colors.borderStrong, GatherTheme.shapes.md)
                .padding(horizontal = GatherDimens.s3),
            contentAlignment = Alignment.Center,
        ) {
            if (code.isEmpty()) {
                Text(
                    text = "或手输 6 位短码",
                    color = colors.textTertiary,
                    textAlign = TextAlign.Center,
                    style = GatherTheme.typography.heading.copy(
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            // Each keystroke goes straight to onCodeChange. No length or character filter is
            // applied here, so any limits rest with updateCodeInput.
            BasicTextField(
                value = code,
                onValueChange = onCodeChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("checkin.code"),
                singleLine = true,
                textStyle = GatherTheme.typography.heading.copy(
                    color = colors.textPrimary,
                    textAlign = TextAlign.Center,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                ),
                cursorBrush = SolidColor(colors.brandPrimary),
            )
        }
        // The button is disabled while busy, so a second tap cannot submit the same code twice
        // while a submit is running.
        GButton(
            text = "手输签到",
            onClick = onSubmit,
            enabled = !busy,
            loading = busy,
            style = GButtonStyle.Secondary,
            modifier = Modifier.testTag("checkin.submit"),
            fullWidth = true,
        )
        Text(
            modifier = Modifier.fillMaxWidth(),
            text = "弱网可先本地暂存，联网后自动合并。",
            color = colors.textSecondary,
            style = GatherTheme.typography.sub,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shows one of three states: a QR code when one is available, otherwise qrError, otherwise a
 * "preparing" text. publishError is shown below in any of these states.
 */
@Composable
private fun QrSection(coordinator: CheckinCoordinator) {
    val colors = GatherTheme.colors
    GCard(modifier = Modifier.fillMaxWidth(), contentPadding = 0.dp) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = GatherDimens.s5, vertical = GatherDimens.s5),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        ) {
            val qr = coordinator.qr
            if (qr != null) {
                GQRCode(
                    payload = qr.payload,
                    size = 196.dp,
                    contentDescription = if (coordinator.isOrganizer) "签到二维码" else "我的签到二维码",
                )
                Text(
                    text = "签到二维码",
                    color = colors.textPrimary,
                    style = GatherTheme.typography.title,
                )
                Text(
                    text = if (coordinator.isOrganizer) {
                        "出示给未签到的成员扫码签到"
                    } else {
                        "你已签到 · 可出示给伙伴扫码签到"
                    },
                    color = colors.textSecondary,
                    style = GatherTheme.typography.sub,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "短码 ${qr.code}",
                    color = colors.brandInk,
                    style = GatherTheme.typography.sub.copy(
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                // countdownText is a coordinator property. The tick loop in CheckinScreen is what
                // lets it change from second to second.
                Text(
                    text = "${coordinator.countdownText} 后轮换 · 二维码随短码刷新",
                    color = colors.textSecondary,
                    style = GatherTheme.typography.sub,
                )
            } else if (coordinator.qrError != null) {
                GIcon(
                    resId = R.drawable.ic_empty_not_found,
                    contentDescription = null,
                    size = GatherDimens.iconEmpty,
                    tint = colors.textTertiary,
                )
                Text(
                    text = coordinator.qrError.orEmpty(),
                    color = colors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = GatherTheme.typography.body,
                )
            } else {
                Text(
                    text = "正在准备二维码…",
                    color = colors.textSecondary,
                    style = GatherTheme.typography.sub,
                )
            }
            coordinator.publishError?.let {
                Text(
                    text = it,
                    color = colors.statusWarn,
                    textAlign = TextAlign.Center,
                    style = GatherTheme.typography.sub,
                )
            }
        }
    }
}

/**
 * A single row with the pending count on the left. The spacer pushes the sync button to the right
 * edge.
 */
@Composable
private fun PendingCard(count: Int, onSync: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GatherTheme.shapes.md)
            .background(GatherTheme.colors.surface)
            .padding(GatherDimens.s3),
        horizontalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "待同步 $count 项",
            color = GatherTheme.colors.textSecondary,
            style = GatherTheme.typography.sub,
        )
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onSync) { Text("同步") }
    }
}

/**
 * For organizers the title pairs the check-in count with the active member count. For example, 3
 * check-ins and 5 active members give "（3 / 5）", and 0 active members give just "（3）".
 */
@Composable
private fun PeersSection(
    coordinator: CheckinCoordinator,
    friendStates: Map<String, ConnectionStatus>,
    friendBusy: String?,
    selfUserId: String,
    onSupplement: () -> Unit,
    onFriend: (CheckinPeerRow, String) -> Unit,
) {
    // Organizers see every check-in; members see the peers reported to them.
    val rows = if (coordinator.isOrganizer) {
        // Each check-in is mapped to the same row type members receive, keeping its proof,
        // signedAt and manual flag, so PeerRow treats both cases the same way.
        coordinator.checkIns.map {
            CheckinPeerRow(it.userPublicKey, it.proof, it.signedAt, it.manual)
        }
    } else {
        coordinator.peers
    }
    val activeCount = coordinator.members.count { it.isActive }
    val title = if (coordinator.isOrganizer) {
        "同场者（${coordinator.checkIns.size}${if (activeCount > 0) " / $activeCount" else ""}）"
    } else {
        "同场者（${coordinator.peers.size}）"
    }

    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s2)) {
        GSectionHeader(
            title = title,
            action = if (coordinator.isOrganizer && coordinator.phase == CheckinPhase.Organizer) {
                {
                    TextButton(onClick = onSupplement) { Text("补签") }
                }
            } else {
                null
            },
        )
        GCard(contentPadding = 0.dp) {
            if (rows.isEmpty()) {
                Text(
                    modifier = Modifier.padding(GatherDimens.s4),
                    text = if (coordinator.isOrganizer) "还没有人签到。" else "暂无同场者。",
                    color = GatherTheme.colors.textSecondary,
                    style = GatherTheme.typography.sub,
                )
            } else {
                // A divider is drawn after every row except the last. For example, 3 rows get 2
                // dividers.
                rows.forEachIndexed { index, row ->
                    val key = row.userPublicKey.toHex()
                    PeerRow(
                        peer = row,
                        profiles = coordinator.profiles,
                        status = friendStates[key] ?: ConnectionStatus.None,
                        busy = friendBusy == key,
                        tokenReady = coordinator.connectionTokenHash != null,
                        selfUserId = selfUserId,
                        onFriend = onFriend,
                    )
                    if (index < rows.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = GatherDimens.s4),
                            thickness = GatherDimens.hairline,
                            color = GatherTheme.colors.borderDefault,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Profiles are looked up by the hex public key. The userId taken from the profile is what onFriend
 * receives, and it is empty until the profile has loaded.
 */
@Composable
private fun PeerRow(
    peer: CheckinPeerRow,
    profiles: Map<String, GlobalProfileDto>,
    status: ConnectionStatus,
    busy: Boolean,
    tokenReady: Boolean,
    selfUserId: String,
    onFriend: (CheckinPeerRow, String) -> Unit,
) {
    val colors = GatherTheme.colors
    val key = peer.userPublicKey.toHex()
    val profile = profiles[key]
    val userId = profile?.userId.orEmpty()
    // A missing or blank display name falls back to the member label plus the first 4 hex
    // characters of the key.
    val name = profile?.displayName?.takeIf { it.isNotBlank() } ?: "成员 ${key.take(4)}"
    val isSelf = userId.isNotBlank() && userId == selfUserId
    // All conditions must hold. For example, a peer with status Outgoing, or with an empty proof,
    // or a row seen before the token hash is ready, gets a disabled button.
    val canFriend = !isSelf &&
        status == ConnectionStatus.None &&
        userId.isNotBlank() &&
        peer.proof.isNotEmpty() &&
        tokenReady
    // The checks run in order, so self wins over any status, and a known status wins over a
    // missing profile. The plain "add friend" label can still appear on a disabled button, for
    // example when the proof is empty.
    val label = when {
        isSelf -> "我"
        status == ConnectionStatus.Friend -> "已添加"
        status == ConnectionStatus.Outgoing -> "等待确认"
        status == ConnectionStatus.Incoming -> "待处理"
        userId.isBlank() -> "资料加载中"
        else -> "加好友"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = GatherDimens.row)
            .padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s3),
        horizontalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar initial is the first character of the shown name, which may come from the
        // fallback label.
        GAvatar(
            name = name.take(1),
            bytes = profile?.avatar,
            size = GAvatarSize.Small,
            shape = GAvatarShape.Circle,
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = name,
                color = colors.textPrimary,
                style = GatherTheme.typography.body,
                maxLines = 1,
            )
            // Manual check-ins show the organizer-supplement label in place of a time. Other rows
            // format signedAt as HH:mm.
            Text(
                text = if (peer.manual) "组织者补签" else "${peer.signedAt.formatCheckinTime()} 签到",
                color = colors.textSecondary,
                style = GatherTheme.typography.sub,
            )
        }
        GButton(
            text = label,
            style = GButtonStyle.Secondary,
            size = GButtonSize.Small,
            enabled = canFriend,
            loading = busy,
            onClick = { if (canFriend) onFriend(peer, userId) },
            modifier = Modifier.testTag("checkin.addFriend.$key"),
        )
    }
}

/**
 * A read-only comparison list. Both the confirm button and dismissing the dialog call onDismiss,
 * and nothing here writes check-ins.
 */
@Composable
private fun SupplementDialog(
    members: List<MembershipDto>,
    checkIns: List<CheckInDto>,
    profiles: Map<String, GlobalProfileDto>,
    onDismiss: () -> Unit,
) {
    // A set of hex keys, so each member's checked state is a single lookup instead of a scan of
    // checkIns.
    val checkedKeys = checkIns.map { it.userPublicKey.toHex() }.toSet()
    // Inactive members are left out, so the list matches the active count shown in the organizer
    // title.
    val activeMembers = members.filter { it.isActive }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("知道了") }
        },
        title = { Text("成员名单") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
            ) {
                Text(
                    text = "服务端当前会把补签写入认证身份，暂不支持代他人补签；名单仅用于对照。",
                    color = GatherTheme.colors.textSecondary,
                    style = GatherTheme.typography.sub,
                )
                if (activeMembers.isEmpty()) {
                    Text(
                        text = "暂无成员可展示。",
                        color = GatherTheme.colors.textSecondary,
                        style = GatherTheme.typography.sub,
                    )
                } else {
                    activeMembers.forEach { member ->
                        val key = member.userPublicKey.toHex()
                        val checked = key in checkedKeys
                        // Unlike PeerRow, a display name that is present but blank is used as is.
                        // The fallback applies only when the profile or its name is null.
                        val name = profiles[key]?.displayName ?: "成员 ${key.take(4)}"
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = GatherDimens.s1),
                            horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                modifier = Modifier.weight(1f),
                                text = name,
                                color = GatherTheme.colors.textPrimary,
                                style = GatherTheme.typography.body,
                            )
                            Text(
                                text = if (checked) "已签到" else "暂不可用",
                                color = if (checked) {
                                    GatherTheme.colors.statusSuccess
                                } else {
                                    GatherTheme.colors.textTertiary
                                },
                                style = GatherTheme.typography.mini,
                            )
                        }
                    }
                }
            }
        },
    )
}

// Timestamps are in seconds.
private fun Long.formatCheckinTime(): String {
    // Zero or a negative value returns the "time unknown" text instead of formatting the epoch.
    if (this <= 0) return "时间未知"
    // A new formatter is built on each call. Locale.CHINA sets the pattern's locale, and the time
    // shown uses the device's default time zone.
    val formatter = SimpleDateFormat("HH:mm", Locale.CHINA)
    // Seconds are converted to milliseconds with Long arithmetic because the receiver is a Long.
    // For example, 90 becomes 90000 ms, which is 00:01 UTC.
    return formatter.format(Date(this * 1_000))
}

private suspend fun CheckinCoordinator.submitTypedCode() {
        // codeInput is captured once before the suspend call, so edits made while submitCode runs
        // do not change what is sent.
        val code = codeInput
        submitCode(code)
    }

private suspend fun CheckinCoordinator.replayAndRefresh() {
            // The refresh runs only after replayOutbox returns, so the reloaded lists include
            // whatever the replay sent. If replayOutbox throws, refresh does not run.
            replayOutbox()
            refresh()
        }

/**
 * The same call as refresh, but with forcePublish = true.
 */
private suspend fun CheckinCoordinator.refreshForced() = refresh(forcePublish = true)

/**
 * Calls refresh with its default arguments. This differs from refreshForced, which passes
 * forcePublish = true.
 */
private suspend fun CheckinCoordinator.refreshOnObserve() {
        // Used by the resume observer, whose caller ignores any exception thrown here.
        refresh()
    }

// Sends a co-presence friend request to a checked-in peer and records the outcome in the screen state.
private suspend fun addFriend(
    connectionCoordinator: ConnectionCoordinator,
    peerUserId: String,
    row: CheckinPeerRow,
    coordinator: CheckinCoordinator,
    key: String,
    friendStatesState: MutableState<Map<String, ConnectionStatus>>,
    friendErrorState: MutableState<String?>,
    friendBusyKeyState: MutableState<String?>,
) {
        // runCatching turns any exception from prepareCoPresence into the failure branch, so the
        // busy reset below runs either way.
        runCatching {
            connectionCoordinator.prepareCoPresence(
                peerUserId = peerUserId,
                peerPublicKey = row.userPublicKey,
                activityId = coordinator.activity.activityId,
                tokenHash = coordinator.connectionTokenHash ?: ByteArray(0),
                peerProof = row.proof,
                provenance = "${coordinator.activity.title} · 同场",
            )
        }.onSuccess {
            // Marks the row Outgoing locally right after the send, because the
            // peers-keyed effect above would not rerun and the button would
            // otherwise stay enabled.
            // The map is replaced rather than mutated, so Compose sees the change. Other keys stay
            // untouched.
            friendStatesState.value = friendStatesState.value + (key to ConnectionStatus.Outgoing)
        }.onFailure { error ->
            friendErrorState.value = (error as? RpcError)?.userMessage ?: error.message ?: "好友请求失败"
        }
        // Reset after both success and failure, so the row's loading state ends and another
        // request can be made.
        friendBusyKeyState.value = null
    }

/**
 * Returned from the DisposableEffect keyed on the coordinator, so close runs exactly when that
 * effect is disposed.
 */
private class CoordinatorDisposable(private val coordinator: CheckinCoordinator) : DisposableEffectResult {
    override fun dispose() {
        coordinator.close()
    }
}

/**
 * Holds the owner and the observer added in CheckinScreen, and removes that same observer when the
 * effect is disposed.
 */
private class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
