/*
 * Shows the review gallery for one activity, from fetching its media to uploading and publishing
 * new media. ReviewRouteScreen finds the server, loads the activity and turns away missing or
 * state-7 activities before handing off to ReviewScreen. reload fetches the server's review list,
 * opens each wrapped ref off the main thread, appends fixture items and falls back to a
 * shared-preferences cache when the fetch fails and nothing is shown. Picked URIs go through
 * onUrisPicked and uploadPickedMedia into the upload manager. A polling effect then seals each
 * finished upload for every recipient, publishes it and reloads. Screen state lives in
 * MutableState holders passed by reference, so helpers write the same values the composables read.
 */
package dev.gather.android.features.review

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.core.content.ContextCompat
import dev.gather.android.R
import dev.gather.android.debug.FixtureMediaData
import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarShape
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.components.GEmptyAction
import dev.gather.android.designsystem.components.GEmptyState
import dev.gather.android.designsystem.components.GIcon
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.features.media.MediaViewerDialog
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaGateway
import dev.gather.android.media.MediaItemUi
import dev.gather.android.media.MediaKind
import dev.gather.android.media.MediaSource
import dev.gather.android.media.MediaSourceError
import dev.gather.android.media.MediaUploadManager
import dev.gather.android.media.PendingMediaUpload
import dev.gather.android.media.mediaItemFromRef
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.ReviewMediaDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.toHex
import dev.gather.android.networking.JsonProtocol
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Needs an already loaded activity and its server context. Most state holders are keyed on the
 * activity id, so moving to another activity starts them empty again.
 */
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
    // Keyed on server and activity, so a change to either fetches a new manager; that manager is
    // also a key of the polling effect, which then restarts.
    val uploadManager = remember(context.serverId, activity.activityId) { session.mediaUploadManager() }
    val bitmapLoader = remember { session.mediaBitmapLoader() }
    val mediaGateway = remember(context.serverId) { session.mediaGateway(context) }
    val items = remember(activity.activityId) { mutableStateOf<List<ReviewItemUi>>(emptyList()) }
    val profiles = remember(activity.activityId) { mutableStateOf<Map<String, GlobalProfileDto>>(emptyMap()) }
    val loading = remember(activity.activityId) { mutableStateOf(true) }
    val pendingUploads = remember(activity.activityId) { mutableStateOf<List<PendingMediaUpload>>(emptyList()) }
    val sendFailures = remember(activity.activityId) { mutableStateOf<Set<String>>(emptySet()) }
    val localError = remember(activity.activityId) { mutableStateOf<String?>(null) }
    // Not keyed, so an open media selection is kept across a change of activity.
    val selectedMedia = remember { mutableStateOf<MediaItemUi?>(null) }
    // A nonzero reviewArchivedAt blocks upload and marks the space archived whatever the state
    // number. For example, state 5 with reviewArchivedAt 0 gives canUpload true and archived
    // false, while state 6 gives archived true and canUpload false.
    val canUpload = activity.stateNumber == 5 && activity.reviewArchivedAt == 0L
    val archived = activity.reviewArchivedAt != 0L || activity.stateNumber == 6
    // Fixture items are used only when the environment is a fixture and its fixtureState is
    // exactly "review-gallery". Otherwise the list is empty, and it is worked out once per
    // composition.
    val fixtureItems = remember {
        if (session.environment.fixture && session.environment.fixtureState == "review-gallery") {
            FixtureMediaData.items
        } else {
            emptyList()
        }
    }

    // Runs the first load once for each activity id.
    LaunchedEffect(activity.activityId) {
        reload(fixtureItems, appContext, context, activity, session, localError, items, profiles, loading)
    }
    // Polls the upload queue once a second and publishes each finished upload to the review recipients.
    LaunchedEffect(uploadManager, activity.activityId) {
        // resume is called before the first pending() read, so uploads already queued for this
        // activity are picked up again.
        uploadManager.resume(activity.activityId)
        // add returns false for an id that is already present, so the condition below skips a
        // media id whose publish is still running.
        val completing = mutableSetOf<String>()
        while (isActive) {
            pendingUploads.value = uploadManager.pending(activity.activityId)
            // Only an upload that is finished, has a non-blank ref and has no recorded publish
            // failure gets published. A failed id stays excluded until the retry-publish action
            // removes it from sendFailures.
            pendingUploads.value.forEach { upload ->
                if (
                    upload.isUploaded &&
                    upload.mediaRef.isNotBlank() &&
                    upload.mediaId !in sendFailures.value &&
                    completing.add(upload.mediaId)
                ) {
                    val publish = runCatching {
                        // Recipients are fetched again for each publish, and the ref is sealed
                        // separately for each one with that recipient's public key and kind.
                        val recipients = session.reviewRecipients(activity.activityId, context)
                        val wraps = recipients.map { recipient ->
                            recipient to session.sealReviewRef(upload.mediaRef, recipient.publicKey, recipient.kind)
                        }
                        session.publishReviewMedia(activity.activityId, upload.mediaId, 3, wraps, context)
                    }
                    // The id leaves the in-progress set whether the publish succeeded or threw.
                    completing.remove(upload.mediaId)
                    // On success the upload is marked sent and the grid reloads so the new item
                    // appears. On failure the id is added to sendFailures, which both keeps it out
                    // of later polls and shows the retry-publish button.
                    if (publish.isSuccess) {
                        uploadManager.markSent(upload.mediaId)
                        reload(fixtureItems, appContext, context, activity, session, localError, items, profiles, loading)
                    } else {
                        sendFailures.value = sendFailures.value + upload.mediaId
                    }
                    // Reads the queue again at once so a sent upload disappears without waiting
                    // for the next tick.
                    pendingUploads.value = uploadManager.pending(activity.activityId)
                }
            }
            // Polls once a second until the effect is cancelled, which happens when a key changes
            // or the screen leaves composition.
            delay(1_000)
        }
    }
    // Allows at most 10 items per pick. An empty result, as when the picker is dismissed, is
    // ignored in onUrisPicked.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10),
    ) { uris ->
        onUrisPicked(scope, localError, appContext, session, context, uploadManager, activity, uris)
    }
    // The permission result is discarded, because pickMedia opens the picker without waiting for
    // it.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    Column(Modifier.fillMaxSize().background(colors.canvas).testTag("gather.screen.review")) {
        GTopAppBar(
            title = "回顾空间",
            subtitle = activity.title.ifBlank { "活动" },
            showBack = true,
            onBack = onBack,
        )
        // The archive notice is shown above the content but does not hide cached items.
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
        // The three callbacks cancel an upload, retry a failed upload, and clear a publish failure
        // so the polling loop publishes that id again.
        if (pendingUploads.value.isNotEmpty()) {
            UploadList(
                pendingUploads.value,
                sendFailures.value,
                { uploadManager.cancel(it) },
                { uploadManager.retry(it) },
                { sendFailures.value = sendFailures.value - it },
            )
        }
        // The loading text shows only while nothing is listed, so cached or earlier items stay
        // visible during a reload. The empty state needs both no items and no pending uploads, and
        // it offers the upload action only when canUpload is true.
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
                // The grid scope is passed in explicitly so the helper can add items outside the
                // lambda's receiver.
                populateGrid(canUpload, appContext, permission, picker, items, bitmapLoader, context, mediaGateway, profiles, selectedMedia, this)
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
    // The viewer is open while a media item is selected; dismissing it clears the selection.
    selectedItem(selectedMedia)?.let { selected ->
        MediaViewerDialog(session = session, context = context, item = selected, onDismiss = { selectedMedia.value = null })
    }
}

/** 读取活动后再展示回顾空间。 */
@Composable
fun ReviewRouteScreen(
    session: AppSession,
    serverId: String,
    activityId: String,
    onBack: () -> Unit,
) {
    // The server is looked up among the session's servers by id; null means it is missing or was
    // left.
    val server = session.servers.firstOrNull { it.serverId == serverId }
    var activity by remember(serverId, activityId) { mutableStateOf<ActivityDto?>(null) }
    var error by remember(serverId, activityId) { mutableStateOf<String?>(null) }

    // With no server the effect records an error and returns without any fetch. An RpcError
    // supplies its own user message; any other failure gets a generic one.
    LaunchedEffect(serverId, activityId) {
        if (server == null) {
            error = "小组不存在或已退出"
            return@LaunchedEffect
        }
        runCatching { session.getActivity(activityId = activityId, context = server) }
            .onSuccess { activity = it }
            .onFailure { error = (it as? RpcError)?.userMessage ?: "活动加载失败" }
    }

    // Copied to a local val so the null check below can smart-cast a delegated var.
    val loadedActivity = activity
    // Loading and error share one layout. The error state is chosen when error is set, and
    // otherwise the loading text shows until the activity arrives.
    if (server == null || loadedActivity == null) {
        Column(
            modifier = Modifier.fillMaxSize().background(GatherTheme.colors.canvas),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GTopAppBar(title = "回顾空间", showBack = true, onBack = onBack)
            if (error != null) {
                GEmptyState(
                    iconRes = R.drawable.ic_empty_not_found,
                    title = "回顾空间加载失败",
                    subtitle = error,
                    modifier = Modifier.padding(top = GatherDimens.s8),
                )
            } else {
                Text(
                    text = "加载中…",
                    color = GatherTheme.colors.textSecondary,
                    style = GatherTheme.typography.body,
                    modifier = Modifier.padding(GatherDimens.s6),
                )
            }
        }
        return
    }

    // State 7 marks a cancelled activity, which has no review space.
    if (loadedActivity.stateNumber == 7) {
        Column(
            modifier = Modifier.fillMaxSize().background(GatherTheme.colors.canvas),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GTopAppBar(title = "回顾空间", showBack = true, onBack = onBack)
            GEmptyState(
                iconRes = R.drawable.ic_empty_not_found,
                title = "活动已取消",
                subtitle = "取消的活动没有回顾空间。",
                modifier = Modifier.padding(top = GatherDimens.s8),
            )
        }
        return
    }

    // The server found above is passed on as the context for every call in the review screen.
    ReviewScreen(session = session, context = server, activity = loadedActivity, onBack = onBack)
}

/**
 * These small accessors read and write the state holders; reload and populateGrid go through them
 * rather than touching .value directly.
 */
private fun reviewItems(state: MutableState<List<ReviewItemUi>>): List<ReviewItemUi> {
    return state.value
}

fun reviewProfiles(state: MutableState<Map<String, GlobalProfileDto>>): Map<String, GlobalProfileDto> {
    return state.value
}

private fun isReloading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setReloading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun setErrorMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun setReviewItems(state: MutableState<List<ReviewItemUi>>, items: List<ReviewItemUi>) {
    state.value = items
}

private fun setReviewProfiles(state: MutableState<Map<String, GlobalProfileDto>>, profiles: Map<String, GlobalProfileDto>) {
    state.value = profiles
}

private fun pendingUploads(state: MutableState<List<PendingMediaUpload>>): List<PendingMediaUpload> {
    return state.value
}

private fun selectedIds(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun errorMessage(state: MutableState<String?>): String? {
    return state.value
}

private fun selectedItem(state: MutableState<MediaItemUi?>): MediaItemUi? {
    return state.value
}

/**
 * The parameters are: list holds fixture items; state is the error message; state1 the items;
 * state2 the profiles; state3 the loading flag. The error is cleared first and set again if the
 * fetch throws, so it stays visible even when cached items are then shown.
 */
private suspend fun reload(
    list: List<MediaItemUi>,
    context: Context,
    dto: ServerContextDto,
    dto1: ActivityDto,
    session: AppSession,
    state: MutableState<String?>,
    state1: MutableState<List<ReviewItemUi>>,
    state2: MutableState<Map<String, GlobalProfileDto>>,
    state3: MutableState<Boolean>
) {
    setErrorMessage(state, null)
    val result = runCatching { session.listReviewMedia(dto1.activityId, dto) }
    result.exceptionOrNull()?.let { e ->
        setErrorMessage(state, (e as? RpcError)?.userMessage ?: "回顾加载失败")
    }
    /* Opening the wrapped refs runs on the default dispatcher. */
    val loaded = withContext(Dispatchers.Default) {
        // A failed fetch maps to an empty list. mapNotNull drops every row that openItem cannot
        // open.
        result.getOrElse { emptyList() }.mapNotNull { row -> openItem(session, row) }
    }
    // After a successful fetch, fixture items are wrapped with fixed values: source 3, uploader
    // kind 1, a blank label, an empty owner key and time 0. They are appended, and the combined
    // list is cached. For example, 4 rows with one unopenable plus 2 fixtures gives 5 items.
    if (result.isSuccess) {
        /* Local media items are appended after the ones listed by the server. */
        setReviewItems(state1, loaded + list.map { mediaItem -> ReviewItemUi(mediaItem, 3, 1, "", ByteArray(0), 0L) })
        saveReviewCache(context, dto.serverId, dto1.activityId, reviewItems(state1))
    } else if (reviewItems(state1).isEmpty()) {
        setReviewItems(state1, loadReviewCache(context, dto.serverId, dto1.activityId).map { cachedReviewItem -> cachedReviewItem.toItem() }.filterNotNull())
    }
    // Profiles are loaded for every item's owner key, fixture items included. When the list is
    // empty this step is skipped and the earlier profiles remain.
    if (reviewItems(state1).isNotEmpty()) {
        setReviewProfiles(state2, session.loadProfiles(reviewItems(state1).map { reviewItemUi -> reviewItemUi.ownerPublicKey }))
    }
    // Loading is cleared on every path, success or failure.
    setReloading(state3, false)
    return Unit
}

private fun onUrisPicked(
    scope: CoroutineScope,
    state: MutableState<String?>,
    context: Context,
    session: AppSession,
    dto: ServerContextDto,
    manager: MediaUploadManager,
    dto1: ActivityDto,
    uris: List<Uri>
) {
    // An empty pick returns before anything changes, including the error message.
    if (uris.isEmpty()) {
        return
    }
    // Launched in the composition's scope, so the preparation work is cancelled when the screen
    // leaves.
    scope.launch {
        uploadPickedMedia(uris, state, context, session, dto, manager, dto1)
    }
    return Unit
}

/* Requests the notification permission where it is missing, then opens the picker for images and videos. */
fun pickMedia(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>, launcher1: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>) {
    // The notification permission is requested only on API 33 and later when it is not granted.
    // launch does not wait for the answer, so the picker opens straight after.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    launcher1.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
}

private fun populateGrid(
    z: Boolean,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    launcher1: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    state: MutableState<List<ReviewItemUi>>,
    loader: MediaBitmapLoader,
    dto: ServerContextDto,
    gateway: MediaGateway,
    state1: MutableState<Map<String, GlobalProfileDto>>,
    state2: MutableState<MediaItemUi?>,
    lazyGridScope: LazyGridScope
) {
    // z is the upload flag. When it is true the upload cell comes first, under the fixed key
    // "upload".
    if (z) {
        lazyGridScope.item(key = "upload") {
            UploadCell(onClick = { pickMedia(context, launcher, launcher1) })
        }
    }
    // Media ids are the grid keys, so they must be unique within the list. The owner's profile is
    // found by the hex form of the owner key, and the loader is asked for the image at size 512.
    lazyGridScope.items(reviewItems(state), key = { it.media.mediaId }) { item ->
        ReviewMediaCell(
            item,
            state1.value[item.ownerPublicKey.toHex()],
            suspend { loader.load(dto.serverId, item.media, gateway, 512) },
            { state2.value = item.media },
        )
    }
}

/* Returns null when the ref is empty, cannot be opened or yields no media item. */
private fun openItem(session: AppSession, row: ReviewMediaDto): ReviewItemUi? {
    // An empty ref returns null before openReviewRef is called. A throw from opening also becomes
    // null, as does a ref that mediaItemFromRef cannot turn into an item.
    if (row.wrappedRef.size == 0) {
        return null
    }
    return runCatching { session.openReviewRef(row.wrappedRef) }.getOrNull()?.let { ref ->
        mediaItemFromRef(row.mediaId, ref)?.let { item ->
            ReviewItemUi(item, row.source, row.uploaderKind, row.uploaderLabel, row.ownerPublicKey, row.createdAt)
        }
    }
}

internal suspend fun uploadPickedMedia(
    uris: List<Uri>,
    localError: MutableState<String?>,
    appContext: Context,
    session: AppSession,
    context: ServerContextDto,
    uploadManager: MediaUploadManager,
    activity: ActivityDto,
) {
    // Each URI is handled on its own, so one failure does not stop the rest. Each error overwrites
    // the previous one, and only the last is shown.
    localError.value = null
    uris.forEach { uri ->
        try {
            val media = MediaSource.prepare(appContext, uri, session.mediaCache())
            // Without an endpoint there is no server to upload to, so the prepared file is dropped.
            if (context.endpoint.isBlank()) {
                session.mediaCache().delete(media.file)
                localError.value = "当前为离线 fixture，媒体上传需要真实 server"
            } else {
                uploadManager.start(context.serverId, activity.activityId, media)
            }
        } catch (error: Throwable) {
            // A MediaSourceError shows its own message; any other throwable shows a generic
            // read-failure text.
            localError.value = if (error is MediaSourceError) error.message else "媒体读取失败"
        }
    }
}

// Square cell with a plus icon and an upload label; clicking it calls onClick.
@Composable
internal fun UploadCell(
    onClick: () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .aspectRatio(1f)
                .background(GatherTheme.colors.prototypeMediaCell, GatherTheme.shapes.sm)
                .clickable(onClick = onClick)
                .testTag("review.upload"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GIcon(R.drawable.ic_content_plus, null, tint = GatherTheme.colors.brandPrimary)
            Text("上传", color = GatherTheme.colors.brandInk, style = GatherTheme.typography.mini)
        }
    }
}

// Draws one review media item with its loading state, uploader line and source label.
// Images are loaded once per media id; other media kinds show a placeholder label.
@Composable
private fun ReviewMediaCell(
    ui: ReviewItemUi,
    dto: GlobalProfileDto?,
    load: suspend () -> Bitmap?,
    onClick: () -> Unit,
) {
    // Both values are keyed on the media id, so a cell that is reused for another item starts over
    // without a bitmap or a failure.
    var bitmap by remember(ui.media.mediaId) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(ui.media.mediaId) { mutableStateOf(false) }
    // Only images are loaded. A thrown error sets failed, while a returned bitmap, even null, is
    // stored as is.
    LaunchedEffect(ui.media.mediaId) {
        if (!ui.media.isImage) {
            return@LaunchedEffect
        }
        runCatching { load() }
            .onSuccess { b -> bitmap = b }
            .onFailure { failed = true }
    }
    // Uploader kind 2 uses the row's label or a fixed fallback. Any other kind uses the profile's
    // display name, with a generic fallback when the name is blank or the profile is missing.
    val uploaderName =
        when {
            ui.uploaderKind == 2 ->
                ui.uploaderLabel.takeIf { it.isNotBlank() } ?: "管理员设备"
            dto != null ->
                dto.displayName?.takeIf { it.isNotBlank() } ?: "成员"
            else -> "成员"
        }
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.S1)) {
        Box(
            modifier =
                Modifier
                    .aspectRatio(1f)
                    .background(GatherTheme.colors.prototypeMediaCell, GatherTheme.shapes.sm)
                    .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            val bmp = bitmap
            // The order matters: a loaded bitmap wins, then video gets a play glyph, then other
            // non-images get an attachment label. Only images can reach the failed or loading
            // texts.
            when {
                bmp != null ->
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "图片媒体",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                ui.media.isVideo ->
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(text = "▶", color = GatherTheme.colors.textSecondary, style = GatherTheme.typography.heading)
                        Text(text = "视频", color = GatherTheme.colors.textTertiary, style = GatherTheme.typography.mini)
                    }
                !ui.media.isImage ->
                    Text(text = "附件", color = GatherTheme.colors.textTertiary, style = GatherTheme.typography.mini)
                failed ->
                    Text(text = "加载失败", color = GatherTheme.colors.statusDanger, style = GatherTheme.typography.mini)
                else ->
                    Text(text = "加载中…", color = GatherTheme.colors.textTertiary, style = GatherTheme.typography.mini)
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GatherDimens.S1),
        ) {
            // Kind 2 gets a fixed avatar character; any other kind uses the first character of the
            // uploader name. The avatar bytes come only from the profile.
            GAvatar(
                name = if (ui.uploaderKind == 2) "管" else uploaderName.take(1),
                bytes = dto?.avatar,
                size = GAvatarSize.Small,
                shape = GAvatarShape.Circle,
            )
            Text(
                text = uploaderName,
                color = GatherTheme.colors.textSecondary,
                style = GatherTheme.typography.mini,
                maxLines = 1,
            )
        }
        // Only source 2 gets the group-chat label; every other value, fixture items' 3 included,
        // gets the review-upload label.
        Text(
            text =
                if (ui.source == 2) {
                    "正式群"
                } else {
                    "回顾上传"
                },
            color = GatherTheme.colors.textTertiary,
            style = GatherTheme.typography.mini,
        )
    }
}

// Lists pending media uploads with their status, the actions that apply to each
// one and, while the upload is still running, its progress.
@Composable
private fun UploadList(
    items: List<PendingMediaUpload>,
    failedPublishTitles: Set<String>,
    onRemoveMedia: (String) -> Unit,
    onRetryMedia: (String) -> Unit,
    onRetryPublish: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = GatherDimens.s3),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
    ) {
        items.forEach { upload ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GatherTheme.colors.surface, GatherTheme.shapes.sm)
                    .padding(GatherDimens.s2),
                verticalArrangement = Arrangement.spacedBy(GatherDimens.s1),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if (upload.kind == MediaKind.IMAGE) "照片" else "视频",
                        style = GatherTheme.typography.mini,
                        color = GatherTheme.colors.textSecondary,
                    )
                    // Red text marks either a failed upload or a failed publish. The label checks
                    // the publish failure before the plain uploaded case. For example, uploaded
                    // and in the set gives "publish failed"; uploaded but not in the set gives
                    // "publishing"; not uploaded with state "failed" gives "failed".
                    val failed = upload.state == "failed" || upload.mediaId in failedPublishTitles
                    val label = when {
                        upload.isUploaded && upload.mediaId in failedPublishTitles -> "发布失败"
                        upload.isUploaded -> "发布中"
                        upload.state == "failed" -> "失败"
                        else -> "上传中"
                    }
                    Text(
                        text = label,
                        style = GatherTheme.typography.mini,
                        color = if (failed) GatherTheme.colors.statusDanger else GatherTheme.colors.textTertiary,
                        modifier = Modifier.padding(start = GatherDimens.s2),
                    )
                    Box(modifier = Modifier.weight(1f))
                    // Retry upload shows only for the "failed" state, and retry publish only for
                    // ids in the failure set. Cancel is always offered.
                    if (upload.state == "failed") {
                        TextButton(onClick = { onRetryMedia(upload.mediaId) }, content = ComposableSingletonsReviewScreenKt.lambda_1)
                    }
                    if (upload.mediaId in failedPublishTitles) {
                        TextButton(onClick = { onRetryPublish(upload.mediaId) }, content = ComposableSingletonsReviewScreenKt.lambda_2)
                    }
                    TextButton(onClick = { onRemoveMedia(upload.mediaId) }, content = ComposableSingletonsReviewScreenKt.lambda_3)
                }
                // Progress is drawn only before the upload finishes and when ciphertextSize is
                // positive, which rules out dividing by zero. For example, 512 received of 2048
                // gives 0.25, and values outside 0 to 1 are clamped. The remembered lambda is
                // rebuilt whenever the poll delivers a changed upload value.
                if (!upload.isUploaded && upload.ciphertextSize > 0L) {
                    val progress = remember(upload) { { (upload.receivedOffset.toFloat() / upload.ciphertextSize).coerceIn(0f, 1f) } }
                    LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * The name of the shared-preferences file that holds every review cache entry.
 */
private const val preferencesName = "gather_review"

// Review items are cached per server and activity in shared preferences.
private fun loadReviewCache(context: Context, serverId: String, activityId: String): List<CachedReviewItem> {
    // A missing key returns an empty list, and so does a value that fails to decode.
    val raw = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        .getString(reviewCacheKey(serverId, activityId), null)
        ?: return emptyList()
    return runCatching {
        JsonProtocol.json.decodeFromString(ReviewCacheFile.serializer(), raw).items
    }.getOrDefault(emptyList())
}

/**
 * Replaces the whole entry for this server and activity. apply writes it to disk in the
 * background.
 */
private fun saveReviewCache(context: Context, serverId: String, activityId: String, items: List<ReviewItemUi>) {
    val raw = JsonProtocol.json.encodeToString(
        ReviewCacheFile.serializer(),
        ReviewCacheFile(items.map(CachedReviewItem::from)),
    )
    context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        .edit()
        .putString(reviewCacheKey(serverId, activityId), raw)
        .apply()
}

/**
 * For example, server "s1" and activity "a9" give "review_cache_s1_a9".
 */
private fun reviewCacheKey(serverId: String, activityId: String): String =
    "review_cache_${serverId}_$activityId"

@Suppress("ktlint:standard:function-naming", "ktlint:standard:discouraged-comment-location")
internal object ComposableSingletonsReviewScreenKt {
    internal var lambda_1: @Composable (RowScope.() -> Unit) =
        @Composable fun RowScope.() {
            Text(text = "重试", style = GatherTheme.typography.mini)
        }

    internal var lambda_2: @Composable (RowScope.() -> Unit) =
        @Composable fun RowScope.() {
            Text(text = "重试发布", style = GatherTheme.typography.mini)
        }

    internal var lambda_3: @Composable (RowScope.() -> Unit) =
        @Composable fun RowScope.() {
            Text(text = "取消", style = GatherTheme.typography.mini)
        }
}
