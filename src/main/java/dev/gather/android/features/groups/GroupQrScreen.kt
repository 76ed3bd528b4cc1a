/*
 * Shows a group's invite QR code and link, and lets the user copy the link or rotate the invite.
 * GroupQrScreen finds the group in the session, and a LaunchedEffect calls the local load
 * function. Load fetches the active member count and either creates or rotates an invite, writing
 * the results into remembered state holders. The screen's when block then reads those holders to
 * choose one view: missing group, first load, no permission, or the invite card with its buttons.
 * InviteCard only draws the values it is passed. The toast holder carries both the copy and the
 * rotation messages, and the UI compares its exact text to decide what to show.
 */
package dev.gather.android.features.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.gather.android.R
import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarShape
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GEmptyAction
import dev.gather.android.designsystem.components.GEmptyState
import dev.gather.android.designsystem.components.GQRCode
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.GroupInviteDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import dev.gather.android.session.CreatedInvite
import kotlinx.coroutines.launch

@Composable
fun GroupQrScreen(
    session: AppSession,
    serverId: String,
    onBack: () -> Unit,
) {
    // Null when the session has no group with this id; the effect below then sets the error and
    // the first branch of the when shows the empty state.
    val server = session.servers.firstOrNull { it.serverId == serverId }
    // Every holder is remembered with serverId as key, so opening another group starts again from
    // these initial values, with loading set to true.
    val created = remember(serverId) { mutableStateOf<CreatedInvite?>(null) }
    val memberCount = remember(serverId) { mutableStateOf(0) }
    val loading = remember(serverId) { mutableStateOf(true) }
    val submitting = remember(serverId) { mutableStateOf(false) }
    val forbidden = remember(serverId) { mutableStateOf(false) }
    val error = remember(serverId) { mutableStateOf<String?>(null) }
    // Holds at most one message at a time. The copy button label and the rotation notice each
    // match their own exact string, so setting one message hides the other.
    val toast = remember(serverId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // With rotate set, only the submitting spinner runs and the current invite stays on screen.
    // Otherwise a full load clears any error and the forbidden flag first. The finally block
    // resets both flags whatever the outcome.
    suspend fun load(target: ServerContextDto, rotate: Boolean = false) {
        if (rotate) {
            submitting.value = true
            toast.value = null
        } else {
            loading.value = true
            error.value = null
            forbidden.value = false
        }
        try {
            // Member count is best-effort; keep the previous value if the lookup fails.
            memberCount.value = runCatching {
                session.serverMembers(target).count { it.isActive }
            }.getOrDefault(memberCount.value)
            // Created is only replaced on success. After a failure other than 403, the previous
            // invite remains, so the card stays visible and the message appears under the buttons.
            created.value = if (rotate) {
                session.rotateInviteDetails(target)
            } else {
                session.createInviteDetails(target)
            }
            // Clears a message left by an earlier failure, for example when a retry succeeds after
            // a rotation failed.
            error.value = null
            if (rotate) toast.value = "已轮换邀请码；旧码已失效。"
        } catch (err: Throwable) {
            val rpc = err as? RpcError
            when {
                // A 403 clears the invite so the permission view can show. That view is checked
                // after the loading branch, so a retry from it first shows the loading text,
                // because loading is true and created is null.
                rpc?.status == 403 -> {
                    forbidden.value = true
                    created.value = null
                    error.value = null
                }
                else -> error.value = "生成邀请失败：${rpc?.userMessage ?: err.message ?: "未知错误"}"
            }
        } finally {
            loading.value = false
            submitting.value = false
        }
    }

    // Keying on server?.serverId as well reruns the effect when the group appears in or disappears
    // from the session's list.
    LaunchedEffect(serverId, server?.serverId) {
        if (server == null) {
            error.value = "小组不存在或已退出"
            loading.value = false
        } else {
            load(server)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(GatherTheme.colors.canvas)
            .testTag("gather.screen.groupQr")
    ) {
        GTopAppBar(title = "小组二维码", onBackTap = onBack)

        // Copying into a local val gives a stable, smart-cast non-null value for the later
        // branches and the retry lambdas.
        val target = server
        when {
            target == null -> GEmptyState(
                iconRes = R.drawable.ic_empty_not_found,
                title = "小组不可用",
                message = error.value ?: "小组不存在或已退出",
            )
            // The loading text appears only before any invite exists; reloading while an invite is
            // present keeps the card on screen.
            loading.value && created.value == null -> Text(
                "加载中…",
                Modifier.padding(GatherDimens.s6),
                color = GatherTheme.colors.textSecondary,
                style = GatherTheme.typography.body,
            )
            forbidden.value -> GEmptyState(
                iconRes = R.drawable.ic_empty_not_found,
                title = "当前角色不能生成邀请码",
                message = "请让有邀请权限的成员打开「小组二维码」，或联系持有者调整准入模式。",
                modifier = Modifier.padding(top = GatherDimens.s8),
                primary = GEmptyAction("重试") { scope.launch { load(target) } },
            )
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = GatherDimens.s8),
                verticalArrangement = Arrangement.spacedBy(GatherDimens.s4),
            ) {
                val invite = created.value
                // A null invite here means the load finished without one. If an error is set, the
                // retry state is shown; if error is also null, nothing is drawn.
                if (invite != null) {
                    InviteCard(target, invite.invite, invite.url, memberCount.value)

                    Column(
                        Modifier.padding(horizontal = GatherDimens.s3),
                        verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
                    ) {
                        GButton(
                            if (toast.value == "已复制邀请链接") "已复制" else "复制邀请链接",
                            onClick = {
                                clipboard.setText(AnnotatedString(invite.url))
                                toast.value = "已复制邀请链接"
                            },
                            modifier = Modifier.testTag("groupQR.copy"),
                            fullWidth = true,
                        )
                        GButton(
                            "轮换我的邀请码",
                            onClick = { scope.launch { load(target, rotate = true) } },
                            modifier = Modifier.testTag("groupQR.regenerate"),
                            style = GButtonStyle.Secondary,
                            enabled = !submitting.value,
                            loading = submitting.value,
                            fullWidth = true,
                        )
                        // Failures during rotation show up here, under the old invite that is
                        // kept.
                        error.value?.let {
                            Text(
                                it,
                                color = GatherTheme.colors.statusDanger,
                                style = GatherTheme.typography.sub,
                            )
                        }
                    }

                    Text(
                        "也可把链接复制到微信群 / 邮件等渠道邀请朋友。",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = GatherDimens.s6),
                        color = GatherTheme.colors.textSecondary,
                        style = GatherTheme.typography.sub,
                        textAlign = TextAlign.Center,
                    )
                    // Only the rotation message is shown as text; the copy message appears only
                    // through the copy button's label.
                    toast.value
                        .takeIf { it == "已轮换邀请码；旧码已失效。" }
                        ?.let {
                            Text(
                                it,
                                modifier = Modifier.fillMaxWidth(),
                                color = GatherTheme.colors.statusSuccess,
                                style = GatherTheme.typography.sub,
                                textAlign = TextAlign.Center,
                            )
                        }
                } else {
                    error.value?.let {
                        GEmptyState(
                            iconRes = R.drawable.ic_empty_not_found,
                            title = "邀请生成失败",
                            message = it,
                            primary = GEmptyAction("重试") { scope.launch { load(target) } },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the group avatar, the QR code, the name, the member count and the invite's use count in a
 * centred card. It holds no state of its own.
 */
@Composable
private fun InviteCard(server: ServerContextDto, invite: GroupInviteDto, url: String, memberCount: Int) {
    GCard(Modifier.padding(horizontal = GatherDimens.s3), padding = 0.dp) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = GatherDimens.s5, vertical = GatherDimens.s6),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
        ) {
            // The avatar uses the first character of the group name; an empty name gives an empty
            // string.
            GAvatar(server.name.take(1), size = GAvatarSize.XXLarge, shape = GAvatarShape.Rounded)
            // Encodes the same url that the copy button puts on the clipboard.
            GQRCode(url, size = 196.dp, contentDescription = "小组邀请二维码")
            Text(server.name, color = GatherTheme.colors.textPrimary, style = GatherTheme.typography.title)
            Text(
                "扫码加入小组 · $memberCount 位成员",
                color = GatherTheme.colors.textSecondary,
                style = GatherTheme.typography.sub,
            )
            // Shows invite.used as the number of times this invite has been used.
            Text(
                "长期有效 · 已被使用 ${invite.used} 次",
                color = GatherTheme.colors.textSecondary,
                style = GatherTheme.typography.sub,
            )
        }
    }
}
