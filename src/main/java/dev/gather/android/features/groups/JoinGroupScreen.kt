package dev.gather.android.features.groups

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonSize
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.JoinApplicationDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.session.AppSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 加入小组：粘贴 gather://join 链接（服务器 + 邀请码）→ 预览 server → 确认加入。
 */
@Composable
fun JoinGroupScreen(
    session: AppSession,
    onBack: () -> Unit,
    onJoined: () -> Unit,
    initialInput: String = "",
    initialLink: String = "",
    initialStatus: String = "",
) {
    // Keyed on initialInput, so a new initial value replaces whatever the user typed.
    val (input, setInput) = remember(initialInput) { mutableStateOf(initialInput) }
    // 带入链接时默认切到粘贴态。
    val (usePasteMode, setUsePasteMode) =
        remember(initialInput, initialLink) { mutableStateOf(initialLink.isNotBlank()) }
    val (pasteText, setPasteText) = remember(initialLink) { mutableStateOf(initialLink) }
    val (clipNotice, setClipNotice) = remember { mutableStateOf("") }
    val (linkInputStatus, setLinkInputStatus) = remember(initialStatus) { mutableStateOf(initialStatus) }
    val (preview, setPreview) = remember { mutableStateOf<InviteLinkDto?>(null) }
    val (serverPreview, setServerPreview) = remember { mutableStateOf<ServerInfoDto?>(null) }
    val (status, setStatus) = remember { mutableStateOf<String?>(null) }
    val (busy, setBusy) = remember { mutableStateOf(false) }
    val (confirming, setConfirming) = remember { mutableStateOf(false) }
    val (applying, setApplying) = remember { mutableStateOf(false) }
    val (membership, setMembership) = remember { mutableStateOf<MembershipDto?>(null) }
    val (application, setApplication) = remember { mutableStateOf<JoinApplicationDto?>(null) }
    val (applyMessage, setApplyMessage) = remember { mutableStateOf("") }
    val (error, setError) = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val colors = GatherTheme.colors

    // 带入初始链接时自动解析一次预览。
    androidx.compose.runtime.LaunchedEffect(initialInput, initialLink) {
        // Runs only when a link was handed in. Manual input waits for the button.
        if (initialLink.isNotBlank()) {
            // Clears the old result first so a stale server preview never sits beside a new parse.
            setBusy(true); setError(null); setPreview(null); setServerPreview(null)
            setStatus("解析中…")
            runCatching {
                val p = session.gatherClient.parseInviteLink(initialLink)
                setPreview(p)
                val server = session.fetchServerInfo(p.serverId, p.endpoint)
                setServerPreview(server)
                // Membership is looked up only for servers that require approval, since it only
                // drives the approval branch.
                if (server.requiresApproval) {
                    val current = session.findJoinedServerMembership(server.serverId)
                    setMembership(current)
                }
                setStatus(if (server.requiresApproval) "已解析服务器与申请状态" else "已解析服务器，点「加入」完成")
            }.onFailure { e ->
                setStatus(null)
                setError("链接解析失败：${e.message.orEmpty()}")
            }
            // Reached after both success and failure because runCatching absorbs the exception.
            setBusy(false)
        }
    }

    val pendingApplicationId = application?.applicationId
    // Polling restarts whenever the pending application id changes, and stops when the screen
    // leaves composition. preview and serverPreview are read as they were when this effect
    // started, because only the id is a key.
    LaunchedEffect(pendingApplicationId) {
        // With no application yet, nothing is polled.
        val id = pendingApplicationId ?: return@LaunchedEffect
        while (true) {
            // Waits 5 seconds before each check, so the first status fetch happens 5 seconds after
            // submitting.
            delay(5_000)
            // A failed or null fetch is not fatal: the loop waits and tries again.
            val current = runCatching { session.gatherClient.getJoinApplication(id) }.getOrNull() ?: continue
            setApplication(current)
            // Any non-pending result ends polling. Only an approval joins; any other outcome just
            // stops.
            if (!current.isPending) {
                if (current.isApproved) {
                    // Prefers the locally parsed invite and falls back to the one the application
                    // carries. If neither exists, polling ends without joining.
                    val confirmedInvite = preview ?: current.invite
                    if (confirmedInvite != null) {
                        session.confirmJoinAfterApproval(
                            invite = confirmedInvite,
                            serverInfo = serverPreview ?: current.server,
                        )
                        onJoined()
                    }
                }
                return@LaunchedEffect
            }
        }
    }

    fun parse() {
        setBusy(true); setError(null); setPreview(null); setServerPreview(null); setStatus("解析中…")
        scope.launch {
            runCatching {
                // The text parsed depends on the current mode, pasted link or manual input.
                val p = session.gatherClient.parseInviteLink(if (usePasteMode) pasteText else input)
                setPreview(p)
                val s = session.fetchServerInfo(p.serverId, p.endpoint)
                setServerPreview(s)
                if (s.requiresApproval) {
                    val current = session.findJoinedServerMembership(s.serverId)
                    setMembership(current)
                }
                // Returned so onSuccess can pick the status text from requiresApproval.
                s
            }.onSuccess { setStatus(if (it.requiresApproval) "已解析服务器与申请状态" else "已解析服务器，点「加入」完成") }
                .onFailure { setStatus(null); setError("链接解析失败：${it.message.orEmpty()}") }
            setBusy(false)
        }
    }

    Column(
        Modifier.fillMaxSize().background(colors.canvas).testTag("gather.screen.join"),
        verticalArrangement = Arrangement.Top,
    ) {
        GTopAppBar(title = "加入小组", showLeading = true, centerTitle = false, onLeading = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(GatherDimens.S4)
                .padding(bottom = GatherDimens.S8),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.S4),
        ) {
            Text(
                "支持 `gather://join?...` 或朋友转发的邀请链接。",
                style = GatherTheme.typography.sub,
                color = colors.textSecondary,
            )

            // 粘贴识别卡。
            if (usePasteMode) {
                GCard { PasteLinkCard(pasteText, linkInputStatus, busy, setClipNotice) }
            } else {
                // 手动输入卡。
                GCard(padding = 0.dp) {
                    ManualInputCard(
                        input, setInput, busy, preview, serverPreview, error,
                    )
                }
            }

            // 切换：粘贴态 ↔ 手动输入。
            GButton(
                text = if (usePasteMode) "手动输入 server / invite" else "改用粘贴链接",
                onClick = {
                    setUsePasteMode(!usePasteMode)
                    setError(null)
                    setPreview(null)
                    setServerPreview(null)
                    setStatus(null)
                },
                style = GButtonStyle.Text,
                size = GButtonSize.Inline,
                modifier = Modifier.padding(horizontal = GatherDimens.S1),
                fullWidth = false,
                textStyle = GatherTheme.typography.sub,
            )

            // Disabled while busy, so two parses cannot overlap and overwrite each other's
            // preview.
            GButton(
                text = "查看小组",
                onClick = { parse() },
                enabled = !busy,
                loading = busy,
                fullWidth = true,
                modifier = Modifier.testTag("join.preview"),
            )

            // 预览后的结果：邀请摘要与后续操作。
            preview?.let { pv ->
                serverPreview?.let { svr ->
                    GCard {
                        InviteSummaryCard(svr, colors, pv)
                    }
                    GCard(padding = 0.dp) {
                        ServerDetailsCard()
                    }
                    // Three paths: approval servers go through membership or an application, open
                    // servers with an invite id redeem directly, and the rest can only be joined
                    // by invite.
                    if (svr.requiresApproval) {
                        val currentMembership = membership
                        // An active membership means approval already happened, so joining only
                        // saves the server locally.
                        if (currentMembership != null && currentMembership.isActive) {
                            Text("持有者 / 组织者已批准你的申请，可以加入小组。", style = GatherTheme.typography.sub, color = colors.textSecondary)
                            GButton(
                                text = "加入",
                                onClick = {
                                    setConfirming(true); setError(null); setStatus("加入中…")
                                    scope.launch {
                                        // onJoined runs only after the save succeeds. An exception
                                        // from onJoined is also caught and shown as a join error.
                                        runCatching {
                                            session.saveJoinedServer(pv.serverId, svr, pv.endpoint)
                                            onJoined()
                                        }.onFailure { setError("加入失败：${it.message.orEmpty()}") }
                                        // Reset on both success and failure so the button becomes
                                        // usable again.
                                        setConfirming(false)
                                        setStatus(null)
                                    }
                                },
                                enabled = !confirming && !busy,
                                loading = confirming,
                                fullWidth = true,
                                modifier = Modifier.testTag("join.confirm"),
                            )
                        } else {
                            val currentApplication = application
                            // While an application is pending, the form is hidden and the polling
                            // effect decides the outcome.
                            if (currentApplication != null && currentApplication.isPending) {
                                GCard {
                                    Text(
                                        "申请已提交，等待持有者与组织者批准",
                                        style = GatherTheme.typography.sub,
                                        color = colors.textSecondary,
                                    )
                                    Text(
                                        "申请 ID：${currentApplication.applicationId.take(8)}\n状态：${currentApplication.status}",
                                        style = GatherTheme.typography.mini,
                                        color = colors.textTertiary,
                                    )
                                }
                            } else {
                                // A rejected membership still shows the form, so the user can
                                // apply again.
                                if (currentMembership?.isRejected == true) {
                                    Text("上次申请被拒绝，可以补充留言后重新申请。", style = GatherTheme.typography.sub, color = colors.statusDanger)
                                }
                                GCard {
                                    ApplyMessageCard(applyMessage, setApplyMessage)
                                }
                                // The count is String.length, which is UTF-16 units, against a 500
                                // budget.
                                Text(
                                    "${applyMessage.length}/500",
                                    style = GatherTheme.typography.mini,
                                    color = colors.textTertiary,
                                )
                                GButton(
                                    text = "提交申请",
                                    onClick = {
                                        setApplying(true); setError(null); setStatus("提交中…")
                                        scope.launch {
                                            runCatching {
                                                val app = session.applyToJoinServer(pv, svr, applyMessage)
                                                // Setting the application changes
                                                // pendingApplicationId and starts polling.
                                                setApplication(app)
                                            }.onFailure { setError("申请提交失败：${it.message.orEmpty()}") }
                                            setApplying(false)
                                            setStatus(null)
                                        }
                                    },
                                    enabled = !applying && !busy,
                                    loading = applying,
                                    fullWidth = true,
                                    modifier = Modifier.testTag("join.apply"),
                                )
                            }
                        }
                    } else if (pv.inviteId.isNotBlank()) {
                        GButton(
                            text = "加入",
                            onClick = {
                                setConfirming(true); setError(null); setStatus("加入中…")
                                scope.launch {
                                    runCatching {
                                        session.redeemInvite(pv)
                                        onJoined()
                                    }.onFailure { setError("加入失败：${it.message.orEmpty()}") }
                                    setConfirming(false)
                                    setStatus(null)
                                }
                            },
                            enabled = !confirming && !busy,
                            loading = confirming,
                            fullWidth = true,
                            modifier = Modifier.testTag("join.confirm"),
                        )
                    } else {
                        Text("该小组仅支持邀请加入，请向成员索取邀请码。", style = GatherTheme.typography.sub, color = colors.textSecondary)
                    }
                }
            }

            // Status and error are separate, so both can show at once.
            status?.let { Text(it, style = GatherTheme.typography.sub, color = colors.textSecondary) }
            error?.let { Text(it, style = GatherTheme.typography.sub, color = colors.statusDanger) }
        }
    }
}

private fun inviteUrl(dto: InviteLinkDto): String {
    val builder = Uri.Builder()
        .scheme("gather").authority("join")
        .appendQueryParameter("server", dto.serverId)
        .appendQueryParameter("invite", dto.inviteId)
    // A blank endpoint is left out rather than sent as an empty parameter.
    if (dto.endpoint.isNotBlank()) builder.appendQueryParameter("endpoint", dto.endpoint)
    return builder.build().toString()
}
