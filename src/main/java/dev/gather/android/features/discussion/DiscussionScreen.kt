/*
 * Renders the encrypted chat for one activity and keeps it in sync with a coordinator that the
 * session hands out. DiscussionScreen gets or creates that coordinator, polls it every 1.5
 * seconds, and releases it through DiscussionCoordinatorRelease when the screen leaves composition
 * or the coordinator changes. Picked media travels from the picker callback to attachMedia, then
 * to MediaUploadManager. A second polling loop sends each finished upload to the discussion as a
 * media-only message and updates the pending-attachment bar. The private composables below draw
 * the message list, bubbles, thumbnails and that bar. The helpers at the end map DiscussionStatus
 * to labels and tones, and group messages by local calendar day.
 */
package dev.gather.android.features.discussion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import dev.gather.android.R
import dev.gather.android.debug.FixtureMediaData
import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarShape
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonSize
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GIcon
import dev.gather.android.designsystem.components.GStatusPill
import dev.gather.android.designsystem.components.GStatusTone
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.features.media.MediaViewerDialog
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaGateway
import dev.gather.android.media.MediaItemUi
import dev.gather.android.media.MediaSource
import dev.gather.android.media.MediaSourceError
import dev.gather.android.media.MediaUploadManager
import dev.gather.android.media.PendingMediaUpload
import dev.gather.android.media.mediaItemFrom
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.toHex
import dev.gather.android.session.AppSession
import dev.gather.core.DiscussionMedia
import dev.gather.core.DiscussionStatus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Either the chat for one activity on one server or, with formal set, the formal group for that
 * activity. The coordinator owns messages, status and error, and this composable only holds UI
 * state such as the draft, the local error, dialog flags and the pending uploads. Any null
 * argument shows a bare top bar and a placeholder text, and none of the effects start.
 */
@Composable
fun DiscussionScreen(
    session: AppSession?,
    dto: ServerContextDto?,
    activity: ActivityDto?,
    onBack: () -> Unit,
    formal: Boolean = false,
) {
    // This early return is also what DiscussionRouteScreen relies on while its activity is still
    // loading or when it failed to load.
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

    // Works out whether the local identity is the organizer by comparing hex-encoded public keys.
    // With no identity, the organizer's hex is compared against an empty string instead.
    val isOrganizer = activity.organizerPublicKey.toHex() == (session.identity?.publicKeyHex() ?: "")
    // Remembered per server, activity and formal flag, so changing any of them gets a new
    // coordinator. The DisposableEffect keyed on the coordinator then releases the old one.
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
    // Restarted whenever the coordinator instance changes and cancelled when the screen leaves
    // composition. Each poll runs to completion before the 1.5-second wait starts, so a slow poll
    // stretches the interval.
    LaunchedEffect(coordinator) {
        while (isActive) {
            coordinator.poll()
            delay(1_500)
        }
    }

    // Recomputed only when the coordinator's messages list changes. In the fixture environment
    // with the review-gallery state, fixture media messages replace the real ones.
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
    // A new manager is obtained when the server or activity changes. The upload-forwarding effect
    // is keyed on this instance.
    val pendingManager = remember(dto.serverId, activity.activityId) {
        session.mediaUploadManager()
    }
    val mediaLoader = remember { session.mediaBitmapLoader() }
    val mediaGateway = remember(dto.serverId) { session.mediaGateway(dto) }
    var viewerMedia by remember { mutableStateOf<MediaItemUi?>(null) }
    // Both the pending list and the set of media IDs whose send failed are reset to empty when the
    // activity ID changes.
    var pendingUploads by remember(activity.activityId) {
        mutableStateOf(emptyList<PendingMediaUpload>())
    }
    var failedUploadIds by remember(activity.activityId) {
        mutableStateOf(emptySet<String>())
    }
    // The result callback is empty, so granting or denying the permission changes nothing on this
    // screen.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    // The callback gets the URI the user picked, or null on cancel. It is built by onAttachResult,
    // which starts the upload in the composition's scope.
    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
        onAttachResult(scope, sendError, context, session, dto, pendingManager, activity),
    )
    // Forwards finished uploads to the discussion and keeps the pending list in sync.
    LaunchedEffect(pendingManager, coordinator, activity.activityId) {
        // terminal is read when the effect starts but is not one of its keys. Archived activities
        // never resume or forward uploads.
        if (terminal) return@LaunchedEffect
        // Resumes this activity's uploads before polling starts, so uploads left from earlier can
        // finish and then be picked up by the loop.
        pendingManager.resume(activity.activityId)
        // Holds the media IDs being sent during this run of the effect. Set.add returns false for
        // an ID already present, so the same upload is never sent twice at once.
        val inflight = mutableSetOf<String>()
        while (isActive) {
            val pending = pendingManager.pending(activity.activityId)
            pendingUploads = pending
            // An upload is forwarded only when all of these hold: it has finished uploading, it
            // has a non-blank mediaRef, its send has not already failed, and it is not in flight.
            // Anything else waits for a later tick.
            pending.forEach { upload ->
                if (
                    upload.isUploaded &&
                    upload.mediaRef.isNotBlank() &&
                    upload.mediaId !in failedUploadIds &&
                    inflight.add(upload.mediaId)
                ) {
                    // Sends an empty-text message carrying just this one media reference. A thrown
                    // exception counts as false, so an exception and an explicit false are handled
                    // the same way.
                    val sent = runCatching {
                        coordinator.sendMedia(
                            text = "",
                            media = listOf(DiscussionMedia(upload.mediaId, upload.mediaRef)),
                        )
                    }.getOrDefault(false)
                    inflight.remove(upload.mediaId)
                    if (!sent) {
                        // The ID stays in the failed set until the user taps the resend button in
                        // PendingAttachmentBar, which removes it. The next tick then tries the
                        // send again. Example: with m1 failed, the loop skips m1 each second;
                        // after dismissal, the next tick sends m1 again.
                        failedUploadIds = failedUploadIds + upload.mediaId
                    } else {
                        // Marked sent before the formal-group publish. A publish failure only sets
                        // the notice and leaves the message sent.
                        pendingManager.markSent(upload.mediaId)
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
                    // Reread straight away so the bar drops the sent item without waiting for the
                    // next one-second tick.
                    pendingUploads = pendingManager.pending(activity.activityId)
                }
            }
            delay(1_000)
        }
    }

    // The returned result's dispose runs when the coordinator key changes or the screen leaves
    // composition. It hands the coordinator back to the session.
    DisposableEffect(coordinator) {
        DiscussionCoordinatorRelease(session, coordinator)
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.canvas)
                .imePadding()
                .testTag("gather.screen.discussion"),
    ) {
        // The title depends on the formal flag. The action text opens the reset confirmation
        // dialog further down rather than resetting straight away.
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
            // Label and tone come from the status helpers at the end of this file. Both are read
            // on every recomposition, so the pill follows status changes.
            GStatusPill(label = statusLabel(coordinator.status), tone = statusTone(coordinator.status))
            Text("端到端加密 · 服务器只见密文", color = colors.textTertiary, style = GatherTheme.typography.mini)
            Spacer(Modifier.weight(1f))
            // Only a stale group shows this inline button. Unlike the top-bar action, it resets at
            // once with no confirmation dialog.
            if (coordinator.status == DiscussionStatus.STALE) {
                GButton(
                    text = "重置",
                    onClick = onResetGroup(scope, coordinator),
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

        // The coordinator's error is shown in preference to the local send or attach error. The
        // local one appears only while the coordinator reports none.
        val error = coordinator.error ?: sendError.value
        if (error != null) {
            Text(error, color = colors.statusDanger, style = GatherTheme.typography.mini, modifier = Modifier.padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s1))
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(GatherDimens.s4),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        ) {
            // The lambda keeps the tapped item in viewerMedia, which opens MediaViewerDialog
            // below.
            populateMessages(
                displayMessages, coordinator, isOrganizer, colors, session, dto, mediaLoader, mediaGateway,
                onOpenMedia = { viewerMedia = it },
                listScope = this,
            )
        }

        // The bar's resend action removes the ID from the failed set, which lets the forwarding
        // loop try the send again. Remove and retry go to the upload manager.
        if (pendingUploads.isNotEmpty()) {
            PendingAttachmentBar(
                uploads = pendingUploads,
                failedIds = failedUploadIds,
                onRemove = { value -> pendingManager.cancel(value) },
                onRetry = { value -> pendingManager.retry(value) },
                onDismiss = { value -> failedUploadIds = failedUploadIds - value },
            )
        }

        HorizontalDivider(color = colors.borderDefault, thickness = GatherDimens.hairline)
        // Archived activities get a read-only composer with a disabled send button and no attach
        // button or text field.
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
                // On Android 13 and up, if notifications are not yet granted, this asks for the
                // permission and then opens the picker in the same tap, whatever the answer. The
                // picker allows images and videos.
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
                    GIcon(
                        resId = R.drawable.ic_content_plus,
                        contentDescription = "添加附件",
                        size = GatherDimens.iconLg,
                        tint = colors.textPrimary,
                    )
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
                    // Placeholder text drawn under the field only while the draft is blank.
                    if (input.value.isBlank()) {
                        Text("发送加密消息…", color = colors.textTertiary, style = GatherTheme.typography.body)
                    }
                    // Any edit clears the local error, so an attach or send notice disappears once
                    // the user types.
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
                // Sending needs a non-blank draft and an ACTIVE group, so a blank draft, a pending
                // invite or a stale group all disable the button.
                GButton(
                    text = "发送",
                    onClick = onSendClicked(scope, input, sendError, coordinator),
                    enabled = input.value.isNotBlank() && coordinator.status == DiscussionStatus.ACTIVE,
                    modifier = Modifier.testTag("discussion.send"),
                    size = GButtonSize.Small,
                )
            }
        }
    }

    // Shown whenever a thumbnail has set viewerMedia; dismissing clears it.
    viewerMedia?.let { item ->
        MediaViewerDialog(
            session = session,
            context = dto,
            item = item,
            onDismiss = { viewerMedia = null },
        )
    }

    // Confirming closes the dialog first, then starts the reset in the composition's scope.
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
                        scope.launch { coordinator.resetGroup() }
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


/**
 * Returned from the DisposableEffect so that disposal calls releaseDiscussionCoordinator on the
 * session for this exact coordinator instance.
 */
private class DiscussionCoordinatorRelease(
    private val session: AppSession,
    private val coordinator: DiscussionCoordinator,
) : DisposableEffectResult {
    override fun dispose() {
        session.releaseDiscussionCoordinator(coordinator)
    }
}

/** Route version: loads the activity, then renders the discussion screen. */
@Composable
fun DiscussionRouteScreen(
    session: AppSession?,
    serverId: String,
    activityId: String,
    onBack: () -> Unit,
    formal: Boolean = false,
) {
    // Finds the server by ID in the session's server list. A missing session or an unknown ID
    // leaves it null, and DiscussionScreen then shows its placeholder.
    val server = session?.servers?.firstOrNull { it.serverId == serverId }
    var activity by remember { mutableStateOf<ActivityDto?>(null) }

    // Fetches the activity once for each pair of server and activity IDs. A failed fetch leaves
    // activity null, so the placeholder stays and there is no retry.
    LaunchedEffect(serverId, activityId) {
        if (session == null || server == null) return@LaunchedEffect
        runCatching { session.getActivity(activityId, server) }.onSuccess { activity = it }
    }

    DiscussionScreen(session, server, activity, onBack, formal)
}

/**
 * Plain read and write wrappers over MutableState. onSendClicked and attachMedia use the draft,
 * notice and local-error ones to change screen state from outside the composable.
 */
@Suppress("FunctionNaming")
private fun readDraft(state: MutableState<String>): String = state.value

@Suppress("FunctionNaming")
private fun readNotice(state: MutableState<String?>): String? = state.value

@Suppress("FunctionNaming")
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun setDraft(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNotice(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setLocalError(state: MutableState<String?>, value: String?) {
    state.value = value
}

@Suppress("FunctionNaming")
private fun readMediaItem(state: MutableState<MediaItemUi>): MediaItemUi = state.value

@Suppress("FunctionNaming")
private fun readPendingUploads(
    state: MutableState<List<PendingMediaUpload>>,
): List<PendingMediaUpload> = state.value

@Suppress("FunctionNaming")
private fun readUploadingIds(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * Builds the picker callback. A null URI, meaning the picker was cancelled, does nothing;
 * otherwise preparation and upload run in the given scope.
 */
private fun onAttachResult(
    scope: CoroutineScope,
    localError: MutableState<String?>,
    context: Context,
    session: AppSession,
    serverContext: ServerContextDto,
    mediaManager: MediaUploadManager,
    activity: ActivityDto,
): (Uri?) -> Unit =
    { uri ->
        if (uri != null) {
            scope.launch {
                attachMedia(
                    localError,
                    context,
                    uri,
                    session,
                    serverContext,
                    mediaManager,
                    activity,
                )
            }
        }
    }

/**
 * Clears the old error, copies the picked media into the session's media cache, and starts an
 * upload for this server and activity. With a blank endpoint it deletes the cached file, sets an
 * error and returns from the whole function, because runCatching is inline. Any other failure
 * shows the MediaSourceError message, or a generic read-failure text for other exceptions.
 */
private suspend fun attachMedia(
    localError: MutableState<String?>,
    context: Context,
    uri: Uri,
    session: AppSession,
    serverContext: ServerContextDto,
    manager: MediaUploadManager,
    activity: ActivityDto,
) {
    setLocalError(localError, null)
    runCatching {
        val media = MediaSource.prepare(
            context = context,
            uri = uri,
            mediaCache = session.mediaCache(),
        )
        if (serverContext.endpoint.isBlank()) {
            session.mediaCache().delete(media.file)
            setLocalError(localError, "当前为离线 fixture，媒体上传需要真实 server")
            return
        }
        manager.start(
            serverId = serverContext.serverId,
            activityId = activity.activityId,
            prepared = media,
        )
    }.exceptionOrNull()?.let { throwable ->
        setLocalError(localError, if (throwable is MediaSourceError) throwable.message else "附件读取失败")
    }
}

/**
 * Builds the click handler for the inline reset button. Each click starts its own coroutine.
 */
@Suppress("FunctionNaming")
private fun onResetGroup(
    scope: CoroutineScope,
    coordinator: DiscussionCoordinator,
): () -> Unit = { scope.launch { resetGroupFromMenu(coordinator) } }

/**
 * Only delegates to coordinator.resetGroup; its exceptions reach the calling coroutine.
 */
private suspend fun resetGroupFromMenu(coordinator: DiscussionCoordinator) {
    coordinator.resetGroup()
}

// Fills the message list, with an empty-state item when there are no messages.
@Suppress("FunctionNaming", "LongParameterList")
private fun populateMessages(
    messages: List<DiscussionUiMessage>,
    coordinator: DiscussionCoordinator,
    isOrganizer: Boolean,
    colors: GatherColors,
    session: AppSession,
    serverContext: ServerContextDto,
    mediaLoader: MediaBitmapLoader,
    mediaGateway: MediaGateway,
    onOpenMedia: (MediaItemUi) -> Unit,
    listScope: LazyListScope,
) {
    if (messages.isEmpty()) {
        listScope.item {
            EmptyState(coordinator, isOrganizer, colors)
        }
    }
    // Items are keyed by message ID, so IDs must be unique within the list. The key lets Compose
    // keep each item's state, such as a loaded thumbnail, when messages are added.
    listScope.itemsIndexed(
        items = messages,
        key = { _, message -> message.id },
    ) { index, message ->
        val previous = messages.getOrNull(index - 1)
        // A day header is shown before the first message of each day.
        val startsDay = previous == null || dayKey(previous.sentAt) != dayKey(message.sentAt)
        Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s2)) {
            if (startsDay) {
                Text(
                    dayLabel(message.sentAt),
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.textTertiary,
                    style = GatherTheme.typography.mini,
                    textAlign = TextAlign.Center,
                )
            }
            MessageBubble(
                message = message,
                session = session,
                serverContext = serverContext,
                colors = colors,
                mediaLoader = mediaLoader,
                mediaGateway = mediaGateway,
                onViewMedia = onOpenMedia,
            )
        }
    }
}

/**
 * Empty-list hint whose text depends on the coordinator's status and, for a stale group, on
 * whether the viewer is the organizer.
 */
@Composable
private fun EmptyState(
    coordinator: DiscussionCoordinator,
    isOrganizer: Boolean,
    colors: GatherColors,
) {
    val sub = GatherTheme.typography.sub
    Text(
        text = emptyHint(coordinator.status, isOrganizer),
        style = sub,
        color = colors.textSecondary,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = GatherDimens.s6),
    )
}

/**
 * Trims the draft, ignores it if nothing is left, then clears the draft and the local error before
 * the send starts. The field is therefore already empty while the coordinator sends.
 */
private fun onSendClicked(
    scope: CoroutineScope,
    draftState: MutableState<String>,
    noticeState: MutableState<String?>,
    coordinator: DiscussionCoordinator,
): () -> Unit =
    {
        val message = readDraft(draftState).trim()
        if (message.isNotEmpty()) {
            setDraft(draftState, "")
            setNotice(noticeState, null)
            scope.launch {
                sendDiscussionText(coordinator, message)
            }
        }
    }

/**
 * Delegates to the coordinator; an exception propagates into the coroutine launched by
 * onSendClicked.
 */
private suspend fun sendDiscussionText(coordinator: DiscussionCoordinator, text: String) {
    coordinator.sendText(text)
}

// Chat bubble for one discussion message: the sender's name and send time, the message
// content, and the layout that places it on the sender's side.
@Composable
private fun MessageBubble(
    message: DiscussionUiMessage,
    session: AppSession,
    serverContext: ServerContextDto,
    colors: GatherColors,
    mediaLoader: MediaBitmapLoader,
    mediaGateway: MediaGateway,
    onViewMedia: (MediaItemUi) -> Unit,
) {
    // The hex of the sender key is used both to look up the cached profile and, when none exists,
    // to build a fallback label from its first four characters.
    val senderKey = message.senderPublicKey.toHex()
    val name = if (message.mine) "我" else session.profileCache.getByPublicKey(senderKey)?.displayName ?: ("成员 " + senderKey.take(4))
    // sentAt is in seconds and is scaled to milliseconds. Example: 3600 becomes 3,600,000 ms and
    // is formatted as hours and minutes in the device's time zone.
    val ts = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(message.sentAt * 1000L))
    // Media entries for which mediaItemFrom returns null are dropped and not drawn.
    val mediaItems = message.media.mapNotNull { mediaItemFrom(it) }
    when {
        // Own messages are right-aligned with no avatar or name. Other people's messages get an
        // avatar from the first character of the resolved name, then the name, content and time.
        // Both are capped at 280 dp wide.
        message.mine -> Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.widthIn(max = 280.dp)) {
                MessageContent(message.text, mediaItems, true, session, serverContext, mediaLoader, mediaGateway, onViewMedia, colors)
                Text(ts, style = GatherTheme.typography.mini, color = colors.textTertiary)
            }
        }
        else -> Row(horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            GAvatar(initials = name.take(1), size = GAvatarSize.Small, shape = GAvatarShape.Rounded)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.widthIn(max = 280.dp)) {
                Text(name, style = GatherTheme.typography.mini, color = colors.textTertiary)
                MessageContent(message.text, mediaItems, false, session, serverContext, mediaLoader, mediaGateway, onViewMedia, colors)
                Text(ts, style = GatherTheme.typography.mini, color = colors.textTertiary)
            }
        }
    }
}

// Message body that draws optional text followed by a column of media thumbnails.
@Composable
private fun MessageContent(
    text: String,
    media: List<MediaItemUi>,
    isMine: Boolean,
    session: AppSession,
    dto: ServerContextDto,
    loader: MediaBitmapLoader,
    gateway: MediaGateway,
    onMediaClick: (MediaItemUi) -> Unit,
    colors: GatherColors,
) {
    // The text bubble is drawn only for non-blank text. Media-only messages, such as the ones the
    // upload loop sends with empty text, show just their thumbnails.
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s1)) {
        if (text.isNotBlank()) {
            Text(
                text = text,
                style = GatherTheme.typography.body,
                color = if (isMine) colors.brandOnPrimary else colors.textPrimary,
                modifier = Modifier
                    .background(
                        color = if (isMine) colors.brandPrimary else colors.surface,
                        shape = GatherTheme.shapes.md,
                    )
                    .padding(GatherDimens.s3),
            )
        }
        for (m in media) {
            DiscussionMediaThumb(m, session, dto, loader, gateway) { onMediaClick(m) }
        }
    }
}

/**
 * Decodes an image preview at most once per media ID, because the state and the effect are both
 * keyed on it. Other media types skip loading and show a static label.
 */
@Composable
private fun DiscussionMediaThumb(
    ui: MediaItemUi,
    session: AppSession,
    dto: ServerContextDto,
    loader: MediaBitmapLoader,
    gateway: MediaGateway,
    onPreview: () -> Unit,
) {
    var loadedBitmap by remember(ui.mediaId) { mutableStateOf<Bitmap?>(null) }
    var loadFailed by remember(ui.mediaId) { mutableStateOf(false) }
    LaunchedEffect(ui.mediaId) {
        // Only images get a decoded preview; other media show a placeholder label.
        if (!ui.isImage) return@LaunchedEffect
        // Loads through the shared bitmap loader with the value 512 and the server's gateway.
        // Success stores the bitmap; any exception sets loadFailed.
        val result = runCatching { loader.load(dto.serverId, ui, gateway, 512) }
        result.onSuccess { loadedBitmap = it }
        if (result.exceptionOrNull() != null) loadFailed = true
    }
    Box(
        modifier = Modifier
            .widthIn(max = 240.dp)
            .fillMaxWidth()
            .height(if (ui.isImage) 170.dp else 120.dp)
            .background(GatherTheme.colors.prototypeMediaCell, GatherTheme.shapes.sm)
            .clickable(onClick = onPreview),
        contentAlignment = Alignment.Center,
    ) {
        val bm = loadedBitmap
        // Checked in order: a decoded bitmap wins, then the video and audio labels, then the
        // failure text, and otherwise the loading text.
        when {
            bm != null -> Image(
                bitmap = bm.asImageBitmap(),
                contentDescription = "图片媒体",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            ui.isVideo -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("▶", color = GatherTheme.colors.textSecondary, style = GatherTheme.typography.heading)
                Text("视频", color = GatherTheme.colors.textTertiary, style = GatherTheme.typography.mini)
            }
            ui.isAudio -> Text("音频附件", color = GatherTheme.colors.textTertiary, style = GatherTheme.typography.mini)
            loadFailed -> Text("附件不可用", color = GatherTheme.colors.statusDanger, style = GatherTheme.typography.mini)
            else -> Text("加载中…", color = GatherTheme.colors.textTertiary, style = GatherTheme.typography.mini)
        }
    }
}

@Composable
private fun PendingAttachmentBar(
    uploads: List<PendingMediaUpload>,
    failedIds: Set<String>,
    onRemove: (String) -> Unit,
    onRetry: (String) -> Unit,
    onDismiss: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GatherTheme.colors.surface)
            .padding(horizontal = GatherDimens.S3, vertical = GatherDimens.S2),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.S1),
    ) {
        uploads.forEach { upload ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A send failure takes priority over the upload state. Example: an upload that has
                // finished but whose ID is in failedIds shows the send-failed text even if its
                // state string is also failed.
                val label = when {
                    upload.isUploaded && upload.mediaId in failedIds -> "附件发送失败"
                    upload.isUploaded -> "附件发送中"
                    upload.state == "failed" -> "附件上传失败"
                    else -> "附件上传中"
                }
                Text(
                    text = label,
                    color = if (upload.state == "failed" || upload.mediaId in failedIds) {
                        GatherTheme.colors.statusDanger
                    } else {
                        GatherTheme.colors.textSecondary
                    },
                    style = GatherTheme.typography.mini,
                )
                Spacer(Modifier.weight(1f))
                // Retry goes to the manager and appears only for a failed upload. Resend appears
                // only for a failed send, and clears the send failure so the forwarding loop tries
                // again.
                if (upload.state == "failed") {
                    TextButton(
                        onClick = { onRetry(upload.mediaId) },
                    ) {
                        Text("重试")
                    }
                }
                if (upload.mediaId in failedIds) {
                    TextButton(
                        onClick = { onDismiss(upload.mediaId) },
                    ) {
                        Text("重发")
                    }
                }
                TextButton(
                    onClick = { onRemove(upload.mediaId) },
                ) {
                    Text("移除")
                }
            }
            // Progress is received bytes divided by ciphertext size, clamped to the range 0 to 1.
            // Example: 256 of 1024 gives 0.25. A zero size shows no bar, which also avoids
            // dividing by zero.
            if (!upload.isUploaded && upload.ciphertextSize > 0L) {
                LinearProgressIndicator(
                    progress = { (upload.receivedOffset.toFloat() / upload.ciphertextSize).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * As an expression, this when must cover every DiscussionStatus value, so a new status will not
 * compile until it is mapped here, in statusTone and in emptyHint.
 */
private fun statusLabel(s: DiscussionStatus): String = when (s) {
    DiscussionStatus.NOT_CREATED -> "\u672A\u5EFA\u7FA4"
    DiscussionStatus.WAITING_INVITE -> "\u7B49\u5F85\u9080\u8BF7"
    DiscussionStatus.ACTIVE -> "\u5DF2\u5165\u7FA4"
    DiscussionStatus.STALE -> "\u7FA4\u72B6\u6001\u5DF2\u843D\u540E"
}

/**
 * Not created and waiting for invite share the warning tone, active is success, and stale is
 * danger.
 */
private fun statusTone(s: DiscussionStatus): GStatusTone = when (s) {
    DiscussionStatus.NOT_CREATED -> GStatusTone.Warn
    DiscussionStatus.WAITING_INVITE -> GStatusTone.Warn
    DiscussionStatus.ACTIVE -> GStatusTone.Success
    DiscussionStatus.STALE -> GStatusTone.Danger
}

/**
 * Only the stale case depends on isOrganizer; every other status returns the same text for
 * everyone.
 */
internal fun emptyHint(s: DiscussionStatus, isOrganizer: Boolean): String = when (s) {
    DiscussionStatus.NOT_CREATED -> "\u8FD8\u6CA1\u6709\u6D88\u606F\u3002"
    DiscussionStatus.WAITING_INVITE -> "\u7B49\u5F85\u7EC4\u7EC7\u8005\u9080\u8BF7\u5165\u7FA4\u2026"
    // Stale: both hints point to the "群维护" tab.
    DiscussionStatus.STALE -> if (isOrganizer) {
        "群状态已落后，可在「群维护」重建群状态并通知成员重新加入。"
    } else {
        "群状态已落后，请到「群维护」重置后重新加入。"
    }
    DiscussionStatus.ACTIVE -> "还没有消息。"
}

/**
 * Builds a key from the year and the day of the year in the device's default time zone. Example:
 * day 5 of a year gives the year, a dash and 5, so the same calendar day always compares equal.
 */
internal fun dayKey(seconds: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = seconds * 1000 }
    return "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.DAY_OF_YEAR)}"
}

/**
 * Compares year and day of the year with the current moment, both in the default time zone. A
 * match returns the fixed today label; anything else is formatted with a month-and-day pattern
 * under Locale.CHINA.
 */
internal fun dayLabel(seconds: Long): String {
    val date = Date(seconds * 1000)
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { timeInMillis = date.time }
    return if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
        now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
    ) {
        "\u4ECA\u5929"
    } else {
        SimpleDateFormat("M\u6708d\u65E5", Locale.CHINA).format(date)
    }
}
