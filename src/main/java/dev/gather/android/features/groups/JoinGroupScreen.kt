/*
 * Builds the screen for joining a group. The user either pastes a join link or types a server id,
 * an optional invite id and an optional endpoint, previews the group, and then joins directly,
 * saves an already active membership, or submits an approval application and waits for the result.
 * All screen state lives in MutableState holders created in JoinGroupScreen. Private suspend
 * helpers run in the screen's coroutine scope and write their results back into those holders,
 * which recomposes the UI. A preview must load first, because the join and apply controls render
 * only once both previewLink and info are non-null.
 */
package dev.gather.android.features.groups

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarShape
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonSize
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GStatusPill
import dev.gather.android.designsystem.components.GStatusTone
import dev.gather.android.designsystem.components.GTextArea
import dev.gather.android.designsystem.components.GTextField
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.JoinApplicationDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 加入小组：粘贴 gather://join 链接（服务器 + 邀请码）或手动填写小组 ID → 预览 server → 确认加入，
 * 审批制小组则提交申请并轮询审批结果。
 */
@Composable
fun JoinGroupScreen(
    session: AppSession,
    onBack: () -> Unit,
    onJoined: () -> Unit,
    initialInput: String = "",
    initialLink: String = "",
    initialStatus: String = "",
    prefillEndpoint: String = "",
) {
    // Keyed on the initial value, so a new initial value replaces whatever the user typed.
    val value = remember(initialLink) { mutableStateOf(initialLink) }
    // 带入小组 ID 时默认切到手动输入态。
    val manualEntry = remember(initialInput, initialLink) { mutableStateOf(initialInput.isNotBlank()) }
    // The initial input seeds the manual server id field, and changing it resets the field to the
    // new value.
    val serverId = remember(initialInput) { mutableStateOf(initialInput) }
    // Unkeyed, so the manual invite id keeps what the user typed across recompositions and is
    // never reset by new initial values.
    val inviteId = remember { mutableStateOf("") }
    val endpoint = remember(prefillEndpoint) { mutableStateOf(prefillEndpoint) }
    // previewLink and info are set together by parseInvite, and both must be non-null for the
    // preview section to render. Editing the link, toggling the input mode or starting a new parse
    // clears both.
    val previewLink = remember { mutableStateOf<InviteLinkDto?>(null) }
    val info = remember { mutableStateOf<ServerInfoDto?>(null) }
    // A blank initial status is stored as null, so no status line is drawn.
    val status = remember(initialStatus) { mutableStateOf(initialStatus.ifBlank { null }) }
    // busy covers parsing, joining covers the join request and applying covers the application
    // submission. The join and apply buttons also check busy, so they are disabled while a fresh
    // preview is loading.
    val busy = remember { mutableStateOf(false) }
    val joining = remember { mutableStateOf(false) }
    val applying = remember { mutableStateOf(false) }
    // Filled from joinStatus or applyToJoin. Together with the server's requiresApproval flag,
    // these values choose which action block the preview shows.
    val membership = remember { mutableStateOf<MembershipDto?>(null) }
    val application = remember { mutableStateOf<JoinApplicationDto?>(null) }
    val applicationMessage = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val colors = GatherTheme.colors

    // Clears the old preview and error synchronously before launching, so the result section
    // disappears and the button shows loading on the same frame. parseInvite reads the field
    // states when it runs, not when parse is called.
    fun parse() {
        busy.value = true; error.value = null; previewLink.value = null; info.value = null
        status.value = "解析中…"
        scope.launch {
            parseInvite(
                session, onJoined, busy, manualEntry, serverId, status, error, inviteId, endpoint, value,
                previewLink, info, membership, application, applicationMessage,
            )
        }
    }

    // The join flags are set here, and joinServerRequest clears joining on each path it finishes.
    fun requestJoin(link: InviteLinkDto, svr: ServerInfoDto) {
        joining.value = true; error.value = null; status.value = "加入中…"
        scope.launch { joinServerRequest(link, session, svr, onJoined, membership, status, error, joining) }
    }

    // 带入初始链接时自动解析一次预览。
    LaunchedEffect(initialInput, initialLink) {
        // A value of only whitespace counts as absent. Either field alone is enough to start parsing.
        // Re-running this only parses while nothing is previewed.
        if ((initialLink.isNotBlank() || initialInput.isNotBlank()) && previewLink.value == null) {
            // Runs the same parse as the preview button, so an incoming link or group id shows its
            // preview without a tap.
            parse()
        }
    }

    // Polling restarts whenever the pending application changes, and stops when the screen
    // leaves composition.
    val pendingApplicationId = application.value?.takeIf { it.isPending }?.applicationId
    // The key is the id of a pending application, or null. When a poll writes an application that
    // is no longer pending, the key changes, and the relaunched effect returns at the guard below.
    LaunchedEffect(pendingApplicationId) {
        // Without a pending application there is nothing to poll.
        if (pendingApplicationId == null) return@LaunchedEffect
        pollJoinStatus(session, onJoined, previewLink, info, application, membership)
    }

    // The test tag identifies the whole screen.
    Column(
        Modifier.fillMaxSize().background(colors.canvas).testTag("gather.screen.join"),
        verticalArrangement = Arrangement.Top,
    ) {
        // The leading action of the top bar calls onBack.
        GTopAppBar(title = "加入小组", showLeading = true, centerTitle = false, onLeading = onBack)
        // The content scrolls as a whole. The extra bottom padding keeps the last status or error
        // line clear of the screen edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(GatherDimens.S4)
                .padding(bottom = GatherDimens.S8),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.S4),
        ) {
            // The hint above the input card.
            Text(
                "支持 `gather://join?...` 或朋友转发的邀请链接。",
                style = GatherTheme.typography.sub,
                color = colors.textSecondary,
            )

            // Only one input card is shown at a time. Its field values live in the outer states,
            // so switching modes and back keeps what was typed.
            if (!manualEntry.value) {
                // 粘贴链接卡。
                GCard(padding = 0.dp) { JoinGroupLinkInput(value, busy, previewLink, info, error) }
            } else {
                // 手动输入卡。
                GCard { JoinGroupInviteFields(serverId, inviteId, endpoint, busy) }
            }

            // 切换：粘贴态 ↔ 手动输入。
            GButton(
                text = if (!manualEntry.value) "手动输入 server / invite" else "改用粘贴链接",
                onClick = {
                    manualEntry.value = !manualEntry.value
                    error.value = null
                    previewLink.value = null
                    info.value = null
                    status.value = null
                },
                style = GButtonStyle.Text,
                size = GButtonSize.Inline,
                modifier = Modifier.padding(horizontal = GatherDimens.S1),
                fullWidth = false,
                textStyle = GatherTheme.typography.sub,
            )

            // Manual Enter for the preview. It stays disabled while a parse is running, which
            // prevents overlapping parseInvite coroutines.
            GButton(
                text = "查看小组",
                onClick = { parse() },
                enabled = !busy.value,
                loading = busy.value,
                fullWidth = true,
                modifier = Modifier.testTag("join.preview"),
            )

            // 预览后的结果：小组信息与后续操作。
            previewLink.value?.let { pv ->
                info.value?.let { svr ->
                    GCard { JoinGroupPreview(svr, pv, colors) }
                    // These values are read once, so every branch below decides on the same
                    // snapshot of membership and application.
                    val currentMembership = membership.value
                    val currentApplication = application.value
                    // Three paths: an active membership only saves the server locally, approval
                    // servers go through an application, and open servers with an invite id join
                    // directly; the rest can only be joined by invite.
                    if (currentMembership != null && currentMembership.isActive) {
                        // Shown when joinStatus or a poll reports an active membership.
                        Text("持有者 / 组织者已批准你的申请，可以加入小组。", style = GatherTheme.typography.sub, color = colors.textSecondary)
                        // With a server-id preview the invite id is blank, so requestJoin takes
                        // the adoptJoinedServer path instead of calling joinServer.
                        GButton(
                            text = "加入",
                            onClick = { requestJoin(pv, svr) },
                            enabled = !joining.value && !busy.value,
                            loading = joining.value,
                            fullWidth = true,
                            modifier = Modifier.testTag("join.confirm"),
                        )
                    } else if (svr.requiresApproval) {
                        // While an application is pending, the status card replaces the message
                        // form, which prevents a second submission.
                        if (currentApplication != null && currentApplication.isPending) {
                            GCard { ApplicationStatusContent(colors, application) }
                        } else {
                            // A rejected membership adds the prompt above the form, so the user
                            // can apply again.
                            if (currentMembership?.isRejected == true) {
                                Text("上次申请被拒绝，可以补充留言后重新申请。", style = GatherTheme.typography.sub, color = colors.statusDanger)
                            }
                            // The application message field.
                            GCard { ApplicationMessageField(applicationMessage, applying) }
                            // Shows the current length against the cap. For example, 120 typed
                            // characters show "120/500". ApplicationMessageField enforces the cap.
                            Text(
                                "${applicationMessage.value.length}/500",
                                style = GatherTheme.typography.mini,
                                color = colors.textTertiary,
                            )
                            // Submits the application with the trimmed message.
                            GButton(
                                text = "提交申请",
                                onClick = {
                                    applying.value = true; error.value = null; status.value = "提交中…"
                                    scope.launch {
                                        // Runs in the screen scope. On success the new pending
                                        // application sets pendingApplicationId, which starts
                                        // polling.
                                        submitJoinApplication(
                                            session, pv, applicationMessage, svr, membership, application,
                                            status, error, applying,
                                        )
                                    }
                                },
                                enabled = !applying.value && !busy.value,
                                loading = applying.value,
                                fullWidth = true,
                                modifier = Modifier.testTag("join.apply"),
                            )
                        }
                    } else if (pv.inviteId.isNotBlank()) {
                        // Open servers need an invite id to join. When there is none, no button
                        // appears, and the status line set by parseInvite explains that the group
                        // is invite-only.
                        GButton(
                            text = "加入",
                            onClick = { requestJoin(pv, svr) },
                            enabled = !joining.value && !busy.value,
                            loading = joining.value,
                            fullWidth = true,
                            modifier = Modifier.testTag("join.confirm"),
                        )
                    }
                }
            }

            // The status line is shown above the error line. Most failure paths null the status,
            // so usually only the error is left.
            status.value?.let { Text(it, style = GatherTheme.typography.sub, color = colors.textSecondary) }
            // The error line uses the danger color.
            error.value?.let { Text(it, style = GatherTheme.typography.sub, color = colors.statusDanger) }
        }
    }
}

private fun inviteUrl(dto: InviteLinkDto): String {
    val builder = Uri.Builder()
        .scheme("gather").authority("join")
        .appendQueryParameter("server", dto.serverId)
        .appendQueryParameter("invite", dto.inviteId)
    if (dto.endpoint.isNotBlank()) builder.appendQueryParameter("endpoint", dto.endpoint)
    return builder.build().toString()
}

/**
 * A multi-line field for pasting a join link. It is disabled while a parse is running.
 */
@Composable
private fun ColumnScope.JoinGroupLinkInput(
    value: MutableState<String>,
    busy: MutableState<Boolean>,
    previewLink: MutableState<InviteLinkDto?>,
    info: MutableState<ServerInfoDto?>,
    error: MutableState<String?>,
) {
    // Five rows leave room for long links that wrap.
    GTextArea(
        value = value.value,
        onValueChange = { v ->
            value.value = v
            // Editing the link invalidates any earlier preview and error
            previewLink.value = null
            info.value = null
            error.value = null
        },
        modifier = Modifier.testTag("gather.join.input"),
        placeholder = "gather://join?server=...&invite=...",
        enabled = !busy.value,
        rows = 5,
        horizontalPadding = GatherDimens.S4,
        topPadding = GatherDimens.S3,
        autoFocus = false,
    )
}

/**
 * The manual-entry fields. Each writes straight into the outer state, which parseInvite trims when
 * it reads it.
 */
@Composable
private fun ColumnScope.JoinGroupInviteFields(
    serverId: MutableState<String>,
    inviteId: MutableState<String>,
    endpoint: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // The fields are stacked with a fixed gap.
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.S3)) {
        // The server id is the only field parseInvite requires; a blank one produces an error.
        GTextField(
            value = serverId.value,
            onValueChange = { serverId.value = it },
            modifier = Modifier.testTag("join.serverId"),
            label = "小组 ID",
            placeholder = "gather-server-1",
            enabled = !busy.value,
        )
        // A blank invite id makes parseInvite use previewServer instead of previewInvite.
        GTextField(
            value = inviteId.value,
            onValueChange = { inviteId.value = it },
            modifier = Modifier.testTag("join.inviteId"),
            label = "邀请 ID（审批模式可留空）",
            placeholder = "inv-...",
            enabled = !busy.value,
        )
        // The endpoint is optional, and the URI keyboard suits typing addresses.
        GTextField(
            value = endpoint.value,
            onValueChange = { endpoint.value = it },
            modifier = Modifier.testTag("join.endpoint"),
            label = "服务器地址（可选）",
            placeholder = "http://server.example:8080/server",
            enabled = !busy.value,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
    }
}

/**
 * The preview card's identity block. A blank server name falls back to the server id, so a server
 * named "" with id "team" shows "team" and the avatar letter "t".
 */
@Composable
private fun ColumnScope.JoinGroupPreview(
    preview: ServerInfoDto,
    link: InviteLinkDto,
    colors: GatherColors,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GatherDimens.S2),
    ) {
        // take(1) gives an empty initial only if both the name and the server id are blank.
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
        // The raw server id is always shown, even when a name exists.
        Text(
            text = "服务器：${link.serverId}",
            color = colors.textSecondary,
            style = GatherTheme.typography.sub,
        )
        // The description line is left out when the description is blank.
        if (preview.description.isNotBlank()) {
            Text(
                text = preview.description,
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = GatherTheme.typography.sub,
            )
        }
        // The mode line follows requiresApproval, which is the same flag that picks the apply or
        // join branch.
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

/**
 * The application message input. take(500) truncates typed or pasted text, so pasting 600
 * characters keeps the first 500 UTF-16 units.
 */
@Composable
private fun ColumnScope.ApplicationMessageField(
    applicationMessage: MutableState<String>,
    applying: MutableState<Boolean>,
) {
    // The input is locked while the submission is in flight.
    GTextArea(
        value = applicationMessage.value,
        onValueChange = { applicationMessage.value = it.take(500) },
        modifier = Modifier.testTag("join.applicationMessage"),
        placeholder = "申请留言（可选，最多 500 字）",
        enabled = !applying.value,
        minLines = 4,
    )
}

/**
 * Slot content for the pending-application card. The receiver is unused because the content lays
 * out its own Column.
 */
@Composable
private fun ColumnScope.ApplicationStatusContent(
    colors: GatherColors,
    application: MutableState<JoinApplicationDto?>,
) {
    // The content shown for a pending application.
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.S2)) {
        // A warning-tone pill marks the application as awaiting approval.
        GStatusPill(label = "待审批", tone = GStatusTone.Warn)
        Text("申请已提交，等待持有者 / 组织者审批。", color = colors.textPrimary, style = GatherTheme.typography.sub)
        // The stored application message is shown only when it is non-blank.
        application.value?.message?.takeIf { message -> message.isNotBlank() }?.let { message ->
            Text("留言：$message", color = colors.textSecondary, style = GatherTheme.typography.sub)
        }
        // A note on how the approval result is checked.
        Text("App 回到前台会自动检查审批结果，通过后会直接加入小组。", color = colors.textTertiary, style = GatherTheme.typography.mini)
    }
}

/**
 * Loads a preview from the pasted link or the manual fields. For approval servers, or for previews
 * from a server id alone, it also fetches the join status. A server-id preview that already has an
 * active membership is adopted at once, and onJoined is called.
 */
private suspend fun parseInvite(
    session: AppSession?,
    onJoined: () -> Unit,
    busyState: MutableState<Boolean>,
    manualEntryState: MutableState<Boolean>,
    serverIdState: MutableState<String>,
    statusState: MutableState<String?>,
    errorState: MutableState<String?>,
    inviteIdState: MutableState<String>,
    endpointState: MutableState<String>,
    valueState: MutableState<String>,
    previewLinkState: MutableState<InviteLinkDto?>,
    infoState: MutableState<ServerInfoDto?>,
    membershipState: MutableState<MembershipDto?>,
    applicationState: MutableState<JoinApplicationDto?>,
    applicationMessageState: MutableState<String>
) {
    // With no session it returns before the try block, so busy must be cleared here rather than by
    // the finally block.
    val currentSession = session ?: run {
        busyState.value = false
        return
    }

    // Every return inside this try still runs the finally block, which clears busy.
    try {
        // The input mode is read once, so toggling it mid-request does not switch paths.
        val manualEntry = manualEntryState.value
        // Set when the preview came from the server id alone, without an invite
        var serverPreview = false
        // Each branch yields a pair of link and server info.
        val preview = if (!manualEntry) {
            val normalized = valueState.value.trim()
            // The paste path sends the trimmed text to previewInvite as is.
            val previewPair = currentSession.previewInvite(normalized)
            previewPair
        } else {
            // An empty manual server id stops with an error before any network call.
            val serverId = serverIdState.value.trim()
            if (serverId.isBlank()) {
                statusState.value = null
                errorState.value = "请填写小组 ID。"
                return
            }
            // Without an invite code, only the server can be previewed, through previewServer.
            val code = inviteIdState.value.trim()
            if (code.isBlank()) {
                val endpoint = endpointState.value.trim()
                // previewServer returns the server info and the resolved endpoint. That endpoint
                // goes into the link, so later status and join calls reach the same address.
                val previewPair = currentSession.previewServer(serverId, endpoint)
                val serverInfo = previewPair.first
                val resolvedEndpoint = previewPair.second
                // The empty invite id marks this link as a server-id preview. The join button then
                // adopts the server instead of calling joinServer.
                val inviteLink = InviteLinkDto(serverId, "", resolvedEndpoint)
                serverPreview = true
                inviteLink to serverInfo
            } else {
                // With an invite code, the manual fields are turned into a URL, so manual and
                // pasted input share previewInvite.
                val endpoint = endpointState.value.trim()
                val inviteLink = InviteLinkDto(serverId, code, endpoint)
                val normalized = inviteUrl(inviteLink)
                currentSession.previewInvite(normalized)
            }
        }

        // Publishes the new preview and drops the membership and application from any earlier
        // preview, so stale values cannot pick a branch.
        previewLinkState.value = preview.first
        infoState.value = preview.second
        membershipState.value = null
        applicationState.value = null

        // An open server reached through an invite needs no status lookup. A server-id preview
        // always checks status, because without an invite it can only be joined with an existing
        // membership.
        if (!preview.second.requiresApproval && !serverPreview) {
            statusState.value = "预览已加载"
            return
        }

        // joinStatus returns the membership paired with any existing application.
        val status = currentSession.joinStatus(preview.first.serverId, preview.first.endpoint)
        membershipState.value = status.first
        applicationState.value = status.second
        // Prefills the form with the earlier application message, or leaves it empty when there
        // was none.
        applicationMessageState.value = status.second?.message ?: ""

        val activeMembership = status.first
        // Only a server-id preview with an already active membership joins directly
        val joinedActive = serverPreview && activeMembership != null && activeMembership.isActive
        // Joins without user action, which is only possible because a membership is already
        // active.
        if (joinedActive) {
            currentSession.adoptJoinedServer(
                preview.first.serverId,
                preview.first.endpoint,
                preview.second,
                activeMembership
            )
            onJoined()
        } else {
            // The first matching branch wins. An open server at this point came from a server-id
            // preview, so it is reported as invite-only. A pending membership keeps the waiting
            // message.
            statusState.value = when {
                !preview.second.requiresApproval -> "该小组仅支持邀请加入，请向成员索取邀请码。"
                activeMembership != null && activeMembership.isPending -> "申请已提交，等待持有者 / 组织者审批"
                else -> "预览已加载"
            }
        }
    } catch (error: Throwable) {
        // An RpcError supplies its own user message, and any other failure gets the generic text.
        statusState.value = null
        errorState.value = (error as? RpcError)?.userMessage ?: "无法解析邀请"
    } finally {
        // Clears busy on success, early return and failure alike.
        busyState.value = false
    }
}

/**
 * Joins by one of two routes: a blank invite id adopts the server with the membership already
 * held, and otherwise the invite URL goes to joinServer.
 */
private suspend fun joinServerRequest(
    link: InviteLinkDto,
    session: AppSession?,
    preview: ServerInfoDto,
    onJoined: () -> Unit,
    membership: MutableState<MembershipDto?>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    joining: MutableState<Boolean>,
) {
    // A blank invite id reaches this function only from the active-membership branch, so no invite
    // is redeemed.
    if (link.inviteId.isBlank()) {
        session?.adoptJoinedServer(link.serverId, link.endpoint, preview, membership.value)
        onJoined()
        joining.value = false
        return
    }
    // A joinServer failure becomes an error message instead of escaping the coroutine.
    runCatching {
        // The URL is rebuilt from the previewed link, so it carries any resolved endpoint.
        session?.joinServer(inviteUrl(link))
    }.onSuccess {
        onJoined()
        joining.value = false
    }.onFailure { failure ->
        status.value = null
        error.value = (failure as? RpcError)?.userMessage ?: "加入失败"
        joining.value = false
    }
}

/** 提交入群申请，成功后记录待审批的加入。 */
private suspend fun submitJoinApplication(
    session: AppSession?,
    link: InviteLinkDto,
    applicationMessageState: MutableState<String>,
    preview: ServerInfoDto,
    membershipState: MutableState<MembershipDto?>,
    applicationState: MutableState<JoinApplicationDto?>,
    statusState: MutableState<String?>,
    errorState: MutableState<String?>,
    applyingState: MutableState<Boolean>,
) {
    // Calls applyToJoin. Success records the returned membership and application, and failure
    // shows an error.
    runCatching {
        session?.applyToJoin(
            serverId = link.serverId,
            endpoint = link.endpoint,
            inviteId = link.inviteId,
            message = applicationMessageState.value.trim(),
        )
    }.onSuccess { result ->
        membershipState.value = result?.first
        // A pending application stored here changes pendingApplicationId, which starts
        // pollJoinStatus.
        applicationState.value = result?.second
        // Remembers the pending join with the server name from the preview.
        session?.rememberPendingJoin(link.serverId, link.endpoint, preview.name)
        statusState.value = "申请已提交，等待持有者 / 组织者审批"
    }.onFailure { error ->
        statusState.value = null
        errorState.value = (error as? RpcError)?.userMessage ?: "提交申请失败"
    }
    // Runs after either outcome, so the submit button re-enables on failure.
    applyingState.value = false
}

// Polls the join status every 10 seconds while the application is pending
private suspend fun pollJoinStatus(
    session: AppSession?,
    onJoined: () -> Unit,
    previewLink: MutableState<InviteLinkDto?>,
    info: MutableState<ServerInfoDto?>,
    application: MutableState<JoinApplicationDto?>,
    membership: MutableState<MembershipDto?>,
): Unit {
    // The link, the server info and a pending application must all be present. They are read once,
    // so later preview edits do not change what this loop queries.
    val link = previewLink.value
    if (link == null) {
        return
    }
    val serverInfo = info.value
    if (serverInfo == null) {
        return
    }
    val currentApplication = application.value
    if (currentApplication == null || !currentApplication.isPending) {
        return
    }

    // The loop ends only on an active or rejected membership, or when the effect is cancelled,
    // since delay is cancellable.
    while (true) {
        // Each check waits first, so the first query comes 10 seconds after polling starts.
        delay(10_000)
        // A failed or null lookup is ignored, and the next tick tries again.
        val response = runCatching {
            session?.joinStatus(link.serverId, link.endpoint)
        }.getOrNull()
        if (response != null) {
            // The latest state is written each tick, so the UI tracks approval changes as they
            // happen.
            membership.value = response.first
            application.value = response.second
            // Approval adopts the server with the new membership and leaves the screen through
            // onJoined.
            if (response.first?.isActive == true) {
                session?.adoptJoinedServer(link.serverId, link.endpoint, serverInfo, response.first)
                onJoined()
                return
            }
            // Rejection stops polling, and the membership already written lets the UI show the
            // re-apply prompt.
            if (response.first?.isRejected == true) {
                return
            }
        }
    }
}
