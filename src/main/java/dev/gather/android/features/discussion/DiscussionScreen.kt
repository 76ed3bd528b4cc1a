package dev.gather.android.features.discussion

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.core.content.ContextCompat
import dev.gather.android.debug.FixtureMediaData
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonSize
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GStatusPill
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.features.media.MediaViewerDialog
import dev.gather.android.media.MediaItemUi
import dev.gather.android.media.PendingMediaUpload
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.toHex
import dev.gather.android.session.AppSession
import dev.gather.core.DiscussionMedia
import dev.gather.core.DiscussionStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun DiscussionScreen(
    session: AppSession?,
    dto: ServerContextDto?,
    activity: ActivityDto?,
    onBack: () -> Unit,
    formal: Boolean = false,
) {
    // With no session, server context or activity, only a placeholder with a back button is shown.
    if (session == null || dto == null || activity == null) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(GatherTheme.colors.canvas),
        ) {
            GTopAppBar(title = "讨论区", onBack = onBack)
            Text("活动不存在", modifier = Modifier.padding(GatherDimens.s6))
        }
        return
    }

    // Organizer status comes from comparing the hex of the activity's organizer key with the local
    // identity's key.
    val isOrganizer = activity.organizerPublicKey.toHex() == (session.identity?.publicKeyHex() ?: "")
    // A new coordinator is built only when the server, the activity or the formal flag changes.
    // The DisposableEffect keyed on it releases the previous one.
    val coordinator = remember(dto.serverId, activity.activityId, formal) {
        if (formal) {
            session.formalDiscussionCoordinator(dto, activity, isOrganizer)
        } else {
            session.acquireDiscussionCoordinator(dto, activity, isOrganizer)
        }
    }

    val input = remember { mutableStateOf("") }
    val sendError = remember { mutableStateOf<String?>(null) }
    val showResetConfirm = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val colors = GatherTheme.colors
    val terminal = activity.isTerminal
    // Polls every 1.5 s for as long as this coordinator is current. A coordinator change cancels
    // this loop and starts a new one.
    LaunchedEffect(coordinator) {
        while (isActive) {
            coordinator.poll()
            delay(1_500)
        }
    }

    // Recomputed only when the messages reference changes. In the "review-gallery" fixture state,
    // fixture messages replace the real ones.
    val displayMessages = remember(coordinator.messages) {
        if (
            session.environment.fixture &&
            session.environment.fixtureState == "review-gallery"
        ) {
            FixtureMediaData.messages()
        } else {
            coordinator.messages
        }
    }
    val context = LocalContext.current
    // One upload manager per server and activity pair. Changing either also resets the pending and
    // failed state below.
    val pendingManager = remember(dto.serverId, activity.activityId) {
        session.mediaUploadManager()
    }
    val mediaLoader = remember { session.mediaBitmapLoader() }
    val mediaGateway = remember(dto.serverId) { session.mediaGateway(dto) }
    var viewerMedia by remember { mutableStateOf<MediaItemUi?>(null) }
    // Tied to the activity id, so switching activities starts with an empty pending list.
    var pendingUploads by remember(activity.activityId) {
        mutableStateOf(emptyList<PendingMediaUpload>())
    }
    var failedUploadIds by remember(activity.activityId) {
        mutableStateOf(emptySet<String>())
    }
    // The permission result is ignored. Picking media proceeds whether or not the permission is
    // granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        handlePickedMedia(
            scope = scope,
            error = sendError,
            context = context,
            session = session,
            serverContext = dto,
            manager = pendingManager,
            activity = activity,
            uri = uri,
        )
    }
    // Forwards finished uploads to the discussion and keeps the pending list in sync.
    LaunchedEffect(pendingManager, coordinator, activity.activityId) {
        // Archived activities skip this loop entirely, so their pending uploads are neither
        // resumed nor forwarded.
        if (terminal) return@LaunchedEffect
        // Unfinished uploads for this activity are resumed once, before polling begins.
        pendingManager.resume(activity.activityId)
        // Ids in this set are skipped by the condition above, and each id leaves the set as soon
        // as sendMedia returns, whatever the outcome.
        val inflight = mutableSetOf<String>()
        while (isActive) {
            val pending = pendingManager.pending(activity.activityId)
            pendingUploads = pending
            pending.forEach { upload ->
                if (
                    upload.isUploaded &&
                    upload.mediaRef.isNotBlank() &&
                    upload.mediaId !in failedUploadIds &&
                    inflight.add(upload.mediaId)
                ) {
                    // Exceptions from sendMedia count as a failed send, so one bad upload does not
                    // end the forwarding loop.
                    val sent = runCatching {
                        coordinator.sendMedia(
                            body = "",
                            media = listOf(DiscussionMedia(upload.mediaId, upload.mediaRef)),
                        )
                    }.getOrDefault(false)
                    inflight.remove(upload.mediaId)
                    if (!sent) {
                        // A failed id stays excluded from automatic sending until the user
                        // dismisses it from the attachment bar, which removes it from
                        // failedUploadIds.
                        failedUploadIds = failedUploadIds + upload.mediaId
                    } else {
                        // An upload is marked sent only after sendMedia returns true, so an item
                        // whose send failed or threw stays in the pending list.
                        pendingManager.markSent(upload.mediaId)
                        // In formal mode the media is also published to the group. A failure here
                        // is shown to the user but not retried, because the discussion message has
                        // already gone out.
                        if (formal) {
                            runCatching {
                                session.publishFormalGroupMedia(
                                    activityId = activity.activityId,
                                    mediaId = upload.mediaId,
                                    mediaRef = upload.mediaRef,
                                    context = dto,
                                )
                            }.onFailure { sendError.value =
                                "媒体已发送，但回顾同步失败：${it.message ?: "请稍后重试"}"
                            }
                        }
                    }
                    // Refreshing right after each send keeps the attachment bar current without
                    // waiting for the next one-second tick.
                    pendingUploads = pendingManager.pending(activity.activityId)
                }
            }
            // The pending list is re-read once per second.
            delay(1_000)
        }
    }

    // Runs when the screen leaves composition or the coordinator key changes, so each coordinator
    // obtained above is handed back exactly once.
    DisposableEffect(coordinator) {
        onDispose { releaseDiscussion(session, coordinator) }
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.canvas)
                .imePadding()
                .testTag("gather.screen.discussion"),
    ) {
        GTopAppBar(
            title = if (formal) "正式群" else "讨论区",
            subtitle = activity.title.ifBlank { "活动" },
            onBack = onBack,
            actions = {
                Text(
                    text = "群维护",
                    color = colors.textPrimary,
                    style = GatherTheme.typography.body,
                    modifier =
                        Modifier
                            .clickable { showResetConfirm.value = true }
                            .padding(horizontal = GatherDimens.s2, vertical = GatherDimens.s2)
                            .testTag("discussion.fallback"),
                )
            },
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2),
        ) {
            GStatusPill(label = statusLabel(coordinator.status), tone = statusTone(coordinator.status))
            Text("端到端加密 · 服务器只见密文", color = colors.textTertiary, style = GatherTheme.typography.mini)
            Spacer(Modifier.weight(1f))
            // The inline reset appears only in the STALE state, while the dialog below allows a
            // reset from any state.
            if (coordinator.status == DiscussionStatus.STALE) {
                GButton(
                    text = "重置",
                    onClick = {
                        scope.launch { coordinator.reset() }
                    },
                    style = GButtonStyle.Text,
                    size = GButtonSize.Inline,
                    textStyle = GatherTheme.typography.sub,
                )
            }
        }

        if (terminal) {
            Text(
                "活动已归档，仅可查看",
                color = colors.textSecondary,
                style = GatherTheme.typography.sub,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = GatherDimens.s3)
                        .background(colors.surfaceMuted, GatherTheme.shapes.md)
                        .padding(horizontal = GatherDimens.s3, vertical = GatherDimens.s2),
            )
        }

        // A coordinator error takes precedence, so a local send error is hidden while the
        // coordinator reports one.
        val error = coordinator.error ?: sendError.value
        if (error != null) {
            Text(error, color = colors.statusDanger, style = GatherTheme.typography.mini, modifier = Modifier.padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s1))
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(GatherDimens.s4),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        ) {
            // LazyColumn requires distinct keys. The key is the timestamp followed directly by the
            // author hex, e.g. 1500 and "ab" give "1500ab".
            items(displayMessages, key = { it.messageAtMs.toString() + it.authorPublicKey.toHex() }) { message ->
                GatherMessage(
                    message = message,
                    localPublicKeyHex = session.identity?.publicKeyHex(),
                    serverContext = dto,
                    gateway = mediaGateway,
                    bitmapLoader = mediaLoader,
                    onOpenMedia = { viewerMedia = it },
                    modifier = Modifier.animateItem(),
                )
            }
        }

        if (pendingUploads.isNotEmpty()) {
            PendingAttachmentBar(
                uploads = pendingUploads,
                failedIds = failedUploadIds,
                onCancel = { value -> pendingManager.cancel(value) },
                onRetry = { value -> pendingManager.retry(value) },
                onDismiss = { value -> failedUploadIds = failedUploadIds - value },
            )
        }

        HorizontalDivider(color = colors.borderDefault, thickness = GatherDimens.hairline)
        // Archived activities get a read-only composer whose send button is always disabled.
        if (terminal) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(colors.surface)
                        .padding(GatherDimens.s3),
                horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .heightIn(min = GatherDimens.controlHeight)
                            .background(colors.surfaceMuted, GatherTheme.shapes.sm)
                            .padding(horizontal = GatherDimens.s3),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text("已归档，仅可查看", color = colors.textTertiary, style = GatherTheme.typography.body)
                }
                GButton(text = "发送", onClick = {}, size = GButtonSize.Small, enabled = false)
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().background(colors.surface).padding(GatherDimens.s3),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2),
            ) {
                // On Android 13 and later the notification permission is requested when missing.
                // The picker is launched right after without waiting for the answer.
                IconButton(
                    onClick = {
                        if (
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.POST_NOTIFICATIONS,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        pickerLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                        )
                    },
                    modifier = Modifier.testTag("discussion.attach"),
                ) {
                    Text("+", color = colors.textSecondary)
                }
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .heightIn(min = GatherDimens.controlHeight)
                            .background(colors.surfaceMuted, GatherTheme.shapes.sm)
                            .padding(horizontal = GatherDimens.s3),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is drawn beneath the text field and only while the input is
                    // blank.
                    if (input.value.isBlank()) {
                        Text("发送加密消息…", color = colors.textTertiary, style = GatherTheme.typography.body)
                    }
                    BasicTextField(
                        value = input.value,
                        onValueChange = {
                            input.value = it
                            sendError.value = null
                        },
                        modifier = Modifier.fillMaxWidth().testTag("discussion.input"),
                        textStyle = GatherTheme.typography.body.copy(color = colors.textPrimary),
                        singleLine = true,
                        cursorBrush = SolidColor(colors.brandPrimary),
                    )
                }
                // Sending requires non-blank input and an ACTIVE coordinator status.
                GButton(
                    text = "发送",
                    onClick = {
                        scope.launch {
                            // The text is captured before the field is cleared, so the send uses
                            // what was typed while the input empties at once.
                            val text = input.value
                            input.value = ""
                            sendError.value = null
                            coordinator.sendText(text)
                        }
                    },
                    enabled = input.value.isNotBlank() && coordinator.status == DiscussionStatus.ACTIVE,
                    modifier = Modifier.testTag("discussion.send"),
                    size = GButtonSize.Small,
                )
            }
        }
    }

    viewerMedia?.let { item ->
        MediaViewerDialog(
            session = session,
            serverContext = dto,
            item = item,
            onDismiss = { viewerMedia = null },
        )
    }

    // Confirming closes the dialog first, then runs the reset asynchronously. The dialog text
    // shows the status at the moment it was opened and recomposed.
    if (showResetConfirm.value) {
        AlertDialog(
            onDismissRequest = { showResetConfirm.value = false },
            title = { Text("重置本机群状态？") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s2)) {
                    Text("当前状态：${statusLabel(coordinator.status)}")
                    Text("重置只会清除本机群状态，服务器历史消息保留；随后会重新投递 KeyPackage 并等待组织者邀请。")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showResetConfirm.value = false
                        scope.launch { coordinator.reset() }
                    },
                ) {
                    Text("重置")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showResetConfirm.value = false },
                ) {
                    Text("取消")
                }
            },
        )
    }
}
