package dev.gather.android.features.review

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.gather.android.R
import dev.gather.android.debug.FixtureMediaData
import dev.gather.android.designsystem.components.GEmptyAction
import dev.gather.android.designsystem.components.GEmptyState
import dev.gather.android.designsystem.components.GIconButton
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherShape
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.features.media.MediaViewerDialog
import dev.gather.android.media.MediaItemUi
import dev.gather.android.media.PendingMediaUpload
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun ReviewScreen(
    session: AppSession,
    context: ServerContextDto,
    activity: ActivityDto,
    onBack: () -> Unit,
) {
    val appContext = LocalContext.current
    val colors = GatherTheme.colors
    val scope = rememberCoroutineScope()
    // Keyed on server and activity, so switching either gives a new manager and restarts the
    // polling effect keyed on it.
    val uploadManager = remember(context.serverId, activity.activityId) { session.mediaUploadManager() }
    val bitmapLoader = remember { session.mediaBitmapLoader() }
    val mediaGateway = remember(context.serverId) { session.mediaGateway(context) }
    // These states are keyed on activityId and reset when the activity changes; selectedMedia
    // below is not keyed and carries over.
    val items = remember(activity.activityId) { mutableStateOf<List<ReviewItemUi>>(emptyList()) }
    val profiles = remember(activity.activityId) { mutableStateOf<Map<String, GlobalProfileDto>>(emptyMap()) }
    val loading = remember(activity.activityId) { mutableStateOf(true) }
    val pendingUploads = remember(activity.activityId) { mutableStateOf<List<PendingMediaUpload>>(emptyList()) }
    val sendFailures = remember(activity.activityId) { mutableStateOf<Set<String>>(emptySet()) }
    val localError = remember(activity.activityId) { mutableStateOf<String?>(null) }
    val selectedMedia = remember { mutableStateOf<MediaItemUi?>(null) }
    // Upload needs state 5 and no archive timestamp; a state that is neither uploadable nor
    // archived shows neither the upload tile nor the archive notice.
    val canUpload = activity.stateNumber == 5 && activity.reviewArchivedAt == 0L
    val archived = activity.reviewArchivedAt != 0L || activity.stateNumber == 6
    val fixtureItems = remember {
        if (session.environment.fixture && session.environment.fixtureState == "review-gallery") {
            FixtureMediaData.items
        } else {
            emptyList()
        }
    }

    LaunchedEffect(activity.activityId) {
        reloadReview(
            fixtureItems = fixtureItems,
            context = appContext,
            serverContext = context,
            activity = activity,
            session = session,
            localError = localError,
            items = items,
            profiles = profiles,
            loading = loading,
        )
    }
    // Polls the upload queue once a second and publishes each finished upload to the review recipients.
    LaunchedEffect(uploadManager, activity.activityId) {
        uploadManager.resume(activity.activityId)
        // Holds media ids with a publish attempt in progress; an id is added only if it isn't
        // already present.
        val completing = mutableSetOf<String>()
        while (isActive) {
            writePendingUploads(pendingUploads, uploadManager.pending(activity.activityId))
            readPendingUploads(pendingUploads).forEach { upload ->
                if (
                    upload.isUploaded &&
                    upload.mediaRef.isNotBlank() &&
                    upload.mediaId !in readSendFailures(sendFailures) &&
                    completing.add(upload.mediaId)
                ) {
                    val publish = runCatching {
                        val recipients = session.reviewRecipients(activity.activityId, context)
                        val wraps = recipients.map { recipient ->
                            recipient to session.sealReviewRef(upload.mediaRef, recipient.publicKey, recipient.kind)
                        }
                        session.publishReviewMedia(activity.activityId, upload.mediaId, 3, wraps, context)
                    }
                    // Removed before the result is checked, so a failed attempt never leaves the
                    // id blocked in this set.
                    completing.remove(upload.mediaId)
                    if (publish.isSuccess) {
                        uploadManager.markSent(upload.mediaId)
                        reloadReview(
                            fixtureItems = fixtureItems,
                            context = appContext,
                            serverContext = context,
                            activity = activity,
                            session = session,
                            localError = localError,
                            items = items,
                            profiles = profiles,
                            loading = loading,
                        )
                    } else {
                        // Recording the failure stops the once-a-second loop from retrying the
                        // same upload on its own.
                        writeSendFailures(sendFailures, readSendFailures(sendFailures) + upload.mediaId)
                    }
                    // Refreshed after every attempt so an upload marked sent leaves the list
                    // straight away instead of on the next poll.
                    writePendingUploads(pendingUploads, uploadManager.pending(activity.activityId))
                }
            }
            delay(1_000)
        }
    }
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            // Clears the previous error before a new batch, so only this batch's failure is shown.
            localError.value = null
            // The first URI that fails aborts the rest of the batch, but URIs already enqueued
            // before it stay in the upload queue.
            runCatching {
                uris.map { uri ->
                    val mime = appContext.contentResolver.getType(uri).orEmpty()
                    // Reads at most one byte past the limit, so an oversized file arrives as limit
                    // + 1 bytes instead of being cut to exactly the limit and passing as valid;
                    // copyOf trims the buffer to the bytes actually read.
                    val bytes = appContext.contentResolver.openInputStream(uri)?.use { stream ->
                        ByteArray(ReviewMediaLimit.maximumLogicalBytes + 1).let { buffer ->
                            var offset = 0
                            // A single read may return fewer bytes than asked for, so this loops
                            // until the buffer is full or read returns -1 at end of stream.
                            while (offset < buffer.size) {
                                val read = stream.read(buffer, offset, buffer.size - offset)
                                if (read < 0) break
                                offset += read
                            }
                            buffer.copyOf(offset)
                        }
                    } ?: error("无法读取所选媒体")
                    // Falls back to "media" when the query returns no cursor, no row, or a null
                    // name.
                    val originalName = appContext.contentResolver.query(
                        uri,
                        arrayOf(OpenableColumns.DISPLAY_NAME),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    } ?: "media"
                    val kind = when {
                        mime.startsWith("image/") -> ReviewMediaKind.Image
                        mime.startsWith("video/") -> ReviewMediaKind.Video
                        else -> error("只支持照片或视频")
                    }
                    val logicalBytes = ReviewMediaLimit.logicalBytes(kind, bytes)
                    uploadManager.enqueue(
                        activity.activityId,
                        rawBytes = bytes,
                        mediaKind = kind,
                        mimeType = mime,
                        originalFilename = originalName,
                        logicalBytes = logicalBytes,
                        serverContext = context,
                    )
                }
            }.onFailure { localError.value = it.message ?: "无法处理所选媒体" }
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    Column(Modifier.fillMaxSize().background(colors.canvas).testTag("gather.screen.review")) {
        GTopAppBar(
            title = "回顾空间",
            subtitle = activity.title.ifBlank { "活动" },
            showBack = true,
            onBack = onBack,
        )
        if (archived) {
            Text(
                text = "回顾空间已归档，仅保留本机已缓存内容。",
                modifier = Modifier.fillMaxWidth().padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s1),
                style = GatherTheme.typography.mini,
                color = colors.textSecondary,
            )
        }
        localError.value?.let {
            Text(
                text = it,
                modifier = Modifier.padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s1),
                style = GatherTheme.typography.mini,
                color = colors.statusDanger,
            )
        }
        if (pendingUploads.value.isNotEmpty()) {
            UploadList(
                pendingUploads.value,
                sendFailures.value,
                { uploadManager.cancel(it) },
                { uploadManager.retry(it) },
                { writeSendFailures(sendFailures, readSendFailures(sendFailures) - it) },
            )
        }
        // The loading text appears only while the grid is empty, so a reload after a publish keeps
        // existing thumbnails on screen.
        if (loading.value && items.value.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("加载中…", color = colors.textSecondary)
            }
        } else if (items.value.isEmpty() && pendingUploads.value.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                GEmptyState(
                    iconResId = R.drawable.ic_empty_activities,
                    title = "还没有媒体",
                    body = if (canUpload) "上传照片 / 视频，正式群里的媒体也会汇总到这里。" else "活动回顾还没有对参与者开放。",
                    action = if (canUpload) GEmptyAction("上传") { pickMedia(appContext, permission, picker) } else null,
                )
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(GatherDimens.s3),
                verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
                horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2),
            ) {
                if (canUpload) {
                    // Lazy grid keys must be unique, so no review item id may equal "add".
                    item(key = "add") {
                        Box(
                            modifier = Modifier.size(106.dp).clip(GatherShape.Input).background(colors.surfaceInput),
                            contentAlignment = Alignment.Center,
                        ) {
                            GIconButton(
                                onClick = { pickMedia(appContext, permission, picker) },
                                icon = {
                                    Icon(
                                        painter = painterResource(R.drawable.ic_gather_plus),
                                        contentDescription = "上传",
                                        tint = colors.textSecondary,
                                    )
                                },
                                contentDescription = "上传",
                            )
                        }
                    }
                }
                items(items.value, key = { it.id }) { item ->
                    ReviewThumbnail(
                        item = item,
                        loader = bitmapLoader,
                        serverContext = context,
                        imageGateway = mediaGateway,
                        peers = profiles.value,
                        onClick = {
                            if (item.state == MediaState.Ready && item.localPath != null)
                                selectedMedia.value = item.toMediaItemUi()
                        },
                    )
                }
            }
        }
        Text(
            text = "媒体端到端加密，仅回顾参与者与授权管理员设备可解密",
            modifier = Modifier.fillMaxWidth().padding(vertical = GatherDimens.s4),
            style = GatherTheme.typography.mini,
            color = colors.textTertiary,
            textAlign = TextAlign.Center,
        )
    }
    // Shown outside the Column so the dialog does not take part in the screen's weighted layout.
    readSelectedMedia(selectedMedia)?.let { selected ->
        MediaViewerDialog(session = session, serverContext = context, item = selected, onDismiss = { writeSelectedMedia(selectedMedia, null) })
    }
}
