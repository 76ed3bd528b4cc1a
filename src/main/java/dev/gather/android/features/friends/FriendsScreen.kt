/*
 * Renders the friends tab from the connection coordinator that the session holds. With no session
 * it shows a fixed unavailable state. Otherwise it starts the coordinator while composed,
 * refreshes it once, and splits coord.views by status into incoming requests (minus locally
 * ignored ones), friends and outgoing requests. Screen-local state (ignored ids, busy peer, action
 * error, refreshing flag) lives in remembered state. Local helper functions change that state and
 * launch coordinator calls on the composition's coroutine scope. The row composables take only
 * data and callbacks, and PhoneGrantRow picks one of four phone-grant states for each friend.
 */
package dev.gather.android.features.friends

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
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
import dev.gather.android.designsystem.components.GEmptyAction
import dev.gather.android.designsystem.components.GEmptyState
import dev.gather.android.designsystem.components.GSectionHeader
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.features.connection.ConnectionCoordinator
import dev.gather.android.features.connection.ConnectionStatus
import dev.gather.android.features.connection.ConnectionViewUi
import dev.gather.android.session.AppSession
import kotlinx.coroutines.launch

/**
 * Friends tab — `gather.screen.friends`. Three sections over the coordinator's connection views:
 *
 *  - **Incoming requests** (`status == Incoming`): Accept calls the coordinator; "Ignore" only hides
 *    the row while this screen stays composed.
 *  - **Friends** (`status == Friend`): dial the peer's number if shared, revoke or restore the
 *    phone grant you gave that peer.
 *  - **My outgoing requests** (`status == Outgoing`): read-only "awaiting acceptance" rows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreen(session: AppSession?, onOpenActivities: () -> Unit) {
    // With no session there is no coordinator to read. A static top bar and empty state are drawn,
    // and the function returns before any remembered state or effect is created.
    if (session == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(GatherTheme.colors.canvas)
                .testTag("gather.screen.friends"),
        ) {
            GTopAppBar(
                title = "好友",
                showDivider = true,
                showBack = false,
            )
            GEmptyState(
                iconRes = R.drawable.ic_empty_friends,
                title = "好友不可用",
                modifier = Modifier.padding(top = GatherDimens.s8),
                body = "请重新打开应用后重试。",
            )
        }
        return
    }
    // Keyed on session, so a new session yields a new coord, which also restarts the two effects
    // keyed on coord below.
    val coord = remember(session) { session.connectionCoordinator }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = GatherTheme.colors

    // Peer user ids hidden with Ignore. This is held only in remembered state and is never sent to
    // the coordinator, so the hidden rows reappear once the screen leaves the composition.
    var ignored by remember { mutableStateOf(emptySet<String>()) }
    // Holds at most one peer id. Each action sets it when it starts and sets it back to null when
    // its coroutine ends, whether the call succeeded or failed.
    var busyPeer by remember { mutableStateOf<String?>(null) }
    // Shown in preference to coord.error. Each accept, revoke and restore clears it before calling
    // the coordinator.
    var actionError by remember { mutableStateOf<String?>(null) }
    // Guards refresh() against overlapping calls and drives the pull-to-refresh indicator.
    var refreshing by remember { mutableStateOf(false) }

    // start() runs when this effect enters the composition or coord changes. The returned handle
    // calls stop() on dispose, so each start is paired with a stop.
    DisposableEffect(coord) {
        coord.start()
        CoordinatorStopHandle(coord)
    }
    // One refresh per coord on entry. It bypasses the refreshing flag, so this first load neither
    // shows the pull indicator nor blocks a manual refresh.
    LaunchedEffect(coord) { coord.refresh() }

    val profile = session.profile
    // Visible incoming = request rows minus the ones ignored on this screen.
    val visibleIncoming = coord.views.filter {
        it.status == ConnectionStatus.Incoming && it.peerUserId !in ignored
    }
    // A view whose status is not Incoming, Friend or Outgoing falls into none of the three lists
    // and is not shown.
    val friends = coord.views.filter { it.status == ConnectionStatus.Friend }
    val outgoing = coord.views.filter { it.status == ConnectionStatus.Outgoing }

    // Opens the dialer with the digits and '+' of the peer's number; no CALL_PHONE.
    fun call(phone: String) {
        // Keeps only digits and '+'. For example, "+1 (555) 010-2000" becomes "+15550102000". Text
        // with no digits, such as "n/a", becomes empty and sets the error instead of opening the
        // dialer.
        val normalized = phone.filter { it.isDigit() || it == '+' }
        if (normalized.isEmpty()) {
            actionError = "电话号码格式不正确"
            return
        }
        // ACTION_DIAL only opens the dialer with the number filled in. A missing dialer app
        // (ActivityNotFoundException) or any other failure is turned into actionError, which
        // quotes the raw, unnormalized number.
        runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$normalized"))) }
            .onFailure { e ->
                actionError = if (e is ActivityNotFoundException) "当前设备无法拨号：$phone"
                else "无法打开拨号器：$phone"
            }
    }

    // Marks the peer busy so its Accept button shows loading, and clears the previous error. It
    // then runs coord.accept on the screen's scope, sending the failure message, or a fallback
    // text, to actionError.
    fun accept(view: ConnectionViewUi) {
        busyPeer = view.peerUserId
        actionError = null
        scope.launch {
            runCatching { coord.accept(view) }
                .onFailure { actionError = it.message ?: "接受好友请求失败" }
            // Runs after either outcome because runCatching has already caught the failure.
            busyPeer = null
        }
    }

    // Mirrors accept but calls coord.revokePhone. While busy, this peer's grant buttons are
    // disabled.
    fun revoke(view: ConnectionViewUi) {
        busyPeer = view.peerUserId
        actionError = null
        scope.launch {
            runCatching { coord.revokePhone(view) }
                .onFailure { actionError = it.message ?: "撤销电话授权失败" }
            busyPeer = null
        }
    }

    // Mirrors revoke but calls coord.restorePhone.
    fun restore(view: ConnectionViewUi) {
        busyPeer = view.peerUserId
        actionError = null
        scope.launch {
            runCatching { coord.restorePhone(view) }
                .onFailure { actionError = it.message ?: "恢复电话授权失败" }
            busyPeer = null
        }
    }

    // A second call while one is running returns at once. This applies to the top-bar button, the
    // pull gesture and the pending-sync retry, which all route here.
    fun refresh() {
        if (refreshing) return
        refreshing = true
        scope.launch {
            try {
                coord.refresh()
            } finally {
                // The finally block clears the flag whether coord.refresh returns or throws, so
                // the indicator and the guard are not left stuck on.
                refreshing = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .testTag("gather.screen.friends"),
    ) {
        GTopAppBar(
            title = "好友",
            showDivider = true,
            showBack = false,
            actions = {
                GButton(
                    label = "刷新",
                    onClick = { refresh() },
                    style = GButtonStyle.Text,
                    size = GButtonSize.Inline,
                    textStyle = GatherTheme.typography.sub,
                )
            },
        )
        // The indicator follows the refreshing flag, so it also spins for refreshes started from
        // the top-bar or retry buttons.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { refresh() },
            modifier = Modifier
                .fillMaxSize()
                .testTag("friends.pullToRefresh"),
        ) {
            // Content scrolls inside the pull box. spacedBy(s4) separates the error banner, the
            // pending-sync row and each section.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = GatherDimens.s3)
                    .padding(bottom = GatherDimens.s8),
                verticalArrangement = Arrangement.spacedBy(GatherDimens.s4),
            ) {
                // Without a profile, no sections are drawn, although the coordinator was already
                // started above. return@Column leaves only this inner content lambda, so the top
                // bar and pull box stay.
                if (profile == null) {
                    GEmptyState(
                        iconRes = R.drawable.ic_empty_friends,
                        title = "先设置资料",
                        modifier = Modifier.padding(top = GatherDimens.s8),
                        body = "完成资料注册后，才能和同场者建立好友关系。",
                        action = GEmptyAction("去设置资料") { session.requestProfileSetup() },
                    )
                    return@Column
                }

                // Only one message is shown, and a local action error hides any coordinator error
                // until the next action clears it.
                val error = actionError ?: coord.error
                if (error != null) {
                    Text(
                        text = error,
                        style = GatherTheme.typography.sub,
                        color = colors.statusDanger,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colors.statusDangerSoft, GatherTheme.shapes.sm)
                            .padding(GatherDimens.s3),
                    )
                }

                // Shown only while the coordinator reports unsynced records. With pendingCount 3
                // the label reads "待同步 3 项好友记录", and its retry button calls the same guarded
                // refresh().
                if (coord.pendingCount > 0) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colors.surface, GatherTheme.shapes.sm)
                            .padding(GatherDimens.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "待同步 ${coord.pendingCount} 项好友记录",
                            style = GatherTheme.typography.mini,
                            color = colors.textSecondary,
                        )
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = { refresh() }) {
                            Text("立即重试", color = colors.brandInk, style = GatherTheme.typography.mini)
                        }
                    }
                }

                // Tests visibleIncoming, so if every incoming request was ignored and there are no
                // friends or outgoing rows, the empty state appears even though requests exist.
                if (visibleIncoming.isEmpty() && friends.isEmpty() && outgoing.isEmpty()) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        GEmptyState(
                            iconRes = R.drawable.ic_empty_friends,
                            title = "还没有好友",
                            modifier = Modifier.padding(top = GatherDimens.s8),
                            body = "好友只来自线下同场。\n参加活动、签到后就能加同场的人。",
                        )
                        GButton(
                            label = "去看活动",
                            onClick = onOpenActivities,
                            modifier = Modifier
                                .padding(horizontal = GatherDimens.s8)
                                .testTag("friends.goActivities"),
                            fillWidth = false,
                        )
                    }
                    return@Column
                }

                // ── 待处理请求 ──
                if (visibleIncoming.isNotEmpty()) {
                    // Each of the three sections renders only when its list is non-empty, in the
                    // order incoming, friends, outgoing.
                    FriendSection(title = "待处理请求") {
                        // A divider goes only before rows after the first, so n rows get n−1
                        // dividers.
                        visibleIncoming.forEachIndexed { index, view ->
                            if (index > 0) FriendDivider()
                            // busy matches only the row whose peer is being acted on. Ignore adds
                            // the peer id to ignored, and the next recomposition drops the row
                            // from visibleIncoming.
                            IncomingRow(
                                ui = view,
                                busy = busyPeer == view.peerUserId,
                                onAccept = { accept(view) },
                                onIgnore = { ignored = ignored + view.peerUserId },
                            )
                        }
                    }
                }

                // ── 好友 ──
                if (friends.isNotEmpty()) {
                    FriendSection(title = "好友") {
                        friends.forEachIndexed { index, view ->
                            if (index > 0) FriendDivider()
                            // syncing comes from our own profile, not from the view, so every
                            // friend row receives the same value.
                            FriendRow(
                                ui = view,
                                busy = busyPeer == view.peerUserId,
                                // Our own profile holds an encrypted phone number, so a grant is on its way.
                                syncing = profile.phoneCiphertext.isNotEmpty(),
                                onCall = { call(view.peerPhone) },
                                onRevoke = { revoke(view) },
                                onRestore = { restore(view) },
                            )
                        }
                    }
                }

                // ── 我发起的 ──
                if (outgoing.isNotEmpty()) {
                    FriendSection(title = "我发起的") {
                        outgoing.forEachIndexed { index, view ->
                            if (index > 0) FriendDivider()
                            // Outgoing rows take no callbacks and offer no actions.
                            OutgoingRow(view)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FriendSection(title: String, content: @Composable () -> Unit) {
    // The card has zero content padding, so each row supplies its own s4 padding and the dividers
    // can line up with it.
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s2)) {
        GSectionHeader(title = title)
        GCard(contentPadding = 0.dp) {
            Column { content() }
        }
    }
}

@Composable
private fun FriendDivider() {
    // Inset by s4 on both sides to match the rows' padding.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = GatherDimens.s4),
        color = GatherTheme.colors.borderDefault,
        thickness = GatherDimens.hairline,
    )
}

@Composable
private fun PersonHeader(ui: ConnectionViewUi) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The initial is the first character of displayName, and an empty name gives an empty
        // initial.
        GAvatar(
            initial = ui.displayName.take(1),
            bytes = ui.avatar,
            size = GAvatarSize.Medium,
            shape = GAvatarShape.Circle,
        )
        Column(Modifier.weight(1f)) {
            Text(
                text = ui.displayName,
                style = GatherTheme.typography.body,
                color = GatherTheme.colors.textPrimary,
                maxLines = 1,
            )
            // The "@username" line appears only when the username is non-blank.
            if (ui.username.isNotBlank()) {
                Text(
                    text = "@${ui.username}",
                    style = GatherTheme.typography.mini,
                    color = GatherTheme.colors.textTertiary,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun IncomingRow(ui: ConnectionViewUi, busy: Boolean, onAccept: () -> Unit, onIgnore: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(GatherDimens.s4),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
    ) {
        PersonHeader(ui)
        // The provenance line is shown only when it has visible text.
        if (ui.provenance.isNotBlank()) {
            Text(
                text = ui.provenance,
                style = GatherTheme.typography.sub,
                color = GatherTheme.colors.textSecondary,
            )
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2),
        ) {
            // The test tag carries the peer id so each row's button can be targeted on its own.
            GButton(
                label = "接受",
                onClick = onAccept,
                style = GButtonStyle.Primary,
                size = GButtonSize.Small,
                loading = busy,
                modifier = Modifier.testTag("friends.accept.${ui.peerUserId}"),
            )
            // Ignore has no busy or disabled state, because it only changes local state.
            TextButton(onClick = onIgnore, content = ignoreLabel)
        }
    }
}

@Composable
private fun FriendRow(
    ui: ConnectionViewUi,
    busy: Boolean,
    syncing: Boolean,
    onCall: () -> Unit,
    onRevoke: () -> Unit,
    onRestore: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(GatherDimens.s4),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                PersonHeader(ui)
            }
            // The call button appears only when the peer shared a number. Together with the blank
            // check below, each row shows either the button or the "not authorized" note.
            if (ui.peerPhone.isNotBlank()) {
                GButton(
                    label = "打电话",
                    onClick = onCall,
                    size = GButtonSize.Small,
                    style = GButtonStyle.Secondary,
                    modifier = Modifier.testTag("friends.call.${ui.peerUserId}"),
                )
            }
        }
        if (ui.provenance.isNotBlank()) {
            Text(
                text = ui.provenance,
                style = GatherTheme.typography.sub,
                color = GatherTheme.colors.textSecondary,
            )
        }
        if (ui.peerPhone.isBlank()) {
            Text(
                text = "对方未授权电话号",
                style = GatherTheme.typography.mini,
                color = GatherTheme.colors.textTertiary,
            )
        }
        // Describes our own phone grant to this peer, separate from the peer's number shown above.
        PhoneGrantRow(ui, busy, syncing, onRevoke, onRestore)
    }
}

@Composable
private fun PhoneGrantRow(
    ui: ConnectionViewUi,
    busy: Boolean,
    syncing: Boolean,
    onRevoke: () -> Unit,
    onRestore: () -> Unit,
) {
    // Branch order matters. A revoked grant wins even if myPhone is set, then a shared myPhone
    // offers revoke, then syncing, then the setup hint. For example, revoked false, myPhone "" and
    // syncing true show the syncing text.
    when {
        ui.myPhoneRevoked -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "我已撤销电话授权",
                    style = GatherTheme.typography.mini,
                    color = GatherTheme.colors.textTertiary,
                )
                // Disabled while an action for this peer is in flight, so restore cannot be sent
                // twice.
                TextButton(
                    onClick = onRestore,
                    enabled = !busy,
                    modifier = Modifier.testTag("friends.restore.${ui.peerUserId}"),
                    content = restoreLabel,
                )
            }
        }
        ui.myPhone.isNotBlank() -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "已默认授权：${ui.myPhone}",
                    style = GatherTheme.typography.mini,
                    color = GatherTheme.colors.textTertiary,
                )
                // Disabled while busy, like restore, and it calls revoke for this row's peer.
                TextButton(
                    onClick = onRevoke,
                    enabled = !busy,
                    modifier = Modifier.testTag("friends.revoke.${ui.peerUserId}"),
                    content = revokeLabel,
                )
            }
        }
        // Reached only when the grant is not revoked and myPhone is blank.
        syncing -> {
            Text(
                text = "电话授权同步中…",
                style = GatherTheme.typography.mini,
                color = GatherTheme.colors.textTertiary,
            )
        }
        else -> {
            Text(
                text = "未设置手机号（在「我的资料」填写后自动授权）",
                style = GatherTheme.typography.mini,
                color = GatherTheme.colors.textTertiary,
            )
        }
    }
}

@Composable
private fun OutgoingRow(ui: ConnectionViewUi) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(GatherDimens.s4),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
    ) {
        PersonHeader(ui)
        // Provenance is appended after a separator when present. For example, provenance "X" gives
        // "等待对方接受 · X", and a blank one gives the bare text.
        Text(
            text = if (ui.provenance.isBlank()) "等待对方接受" else "等待对方接受 · ${ui.provenance}",
            style = GatherTheme.typography.sub,
            color = GatherTheme.colors.textSecondary,
        )
    }
}

/** Stops the coordinator when the effect leaves the composition. */
private class CoordinatorStopHandle(private val coordinator: ConnectionCoordinator) : DisposableEffectResult {
    /**
     * Compose calls dispose when the effect leaves the composition or its key changes, ending what
     * start() began.
     */
    override fun dispose() { coordinator.stop() }
}

// 好友页 TextButton 的按钮文字
private val ignoreLabel: @Composable RowScope.() -> Unit = { Text(text = "忽略", color = GatherTheme.colors.textSecondary, style = GatherTheme.typography.sub) }

/**
 * Shared label lambdas. The theme colors and typography are read when each lambda is composed
 * inside its TextButton.
 */
private val restoreLabel: @Composable RowScope.() -> Unit = { Text(text = "恢复授权", color = GatherTheme.colors.brandInk, style = GatherTheme.typography.mini) }

/**
 * The revoke label uses the danger color, while restore uses brandInk.
 */
private val revokeLabel: @Composable RowScope.() -> Unit = { Text(text = "撤销授权", color = GatherTheme.colors.statusDanger, style = GatherTheme.typography.mini) }
