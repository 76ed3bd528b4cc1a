package dev.gather.android.features.review

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaGateway
import dev.gather.android.media.MediaItemUi
import dev.gather.android.media.MediaUploadManager
import dev.gather.android.media.PendingMediaUpload
import dev.gather.android.media.mediaItemFromRef
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.ReviewMediaDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    // Failures are captured rather than thrown, so a failed listing still reaches the cache
    // fallback and clears the reloading flag.
    val result = runCatching { session.listReviewMedia(dto1.activityId, dto) }
    result.exceptionOrNull()?.let { e ->
        setErrorMessage(state, (e as? RpcError)?.userMessage ?: "回顾加载失败")
    }
    /* Opening the wrapped refs runs on the default dispatcher. */
    val loaded = withContext(Dispatchers.Default) {
        // On failure this maps an empty list; rows that cannot be opened are dropped rather than
        // failing the whole reload.
        result.getOrElse { emptyList() }.mapNotNull { row -> openItem(session, row) }
    }
    // Only a successful listing replaces the items and rewrites the cache, so a failure keeps
    // whatever items are already shown.
    if (result.isSuccess) {
        /* Local media items are appended after the ones listed by the server. */
        setReviewItems(state1, loaded + list.map { mediaItem -> ReviewItemUi(mediaItem, 3, 1, "", ByteArray(0), 0L) })
        // The cache stores the combined list, local items included.
        saveReviewCache(context, dto.serverId, dto1.activityId, reviewItems(state1))
    } else if (reviewItems(state1).isEmpty()) {
        // The cache is read only when nothing is shown yet, and cached entries that fail to
        // convert are dropped.
        setReviewItems(state1, loadReviewCache(context, dto.serverId, dto1.activityId).map { cachedReviewItem -> cachedReviewItem.toItem() }.filterNotNull())
    }
    if (reviewItems(state1).isNotEmpty()) {
        // Owner keys are passed without deduplication, and local items contribute an empty key.
        setReviewProfiles(state2, session.loadProfiles(reviewItems(state1).map { reviewItemUi -> reviewItemUi.ownerPublicKey }))
    }
    setReloading(state3, false)
    return Unit
}

private fun onUrisPicked(
    scope: CoroutineScope,
    state: MutableState<List<PendingMediaUpload>>,
    context: Context,
    session: AppSession,
    dto: ServerContextDto,
    manager: MediaUploadManager,
    dto1: ActivityDto,
    uris: List<Uri>
) {
    // An empty pick launches no upload.
    if (uris.isEmpty()) {
        return
    }
    scope.launch {
        uploadPickedMedia(uris, state, context, session, dto, manager, dto1)
    }
    return Unit
}

/* Requests the notification permission where it is missing, then opens the picker for images and videos. */
fun pickMedia(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>, launcher1: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>) {
    // 0 is the granted result, and the permission exists only from API 33. The picker opens
    // without waiting for the permission answer.
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != 0) {
        launcher.launch("android.permission.POST_NOTIFICATIONS")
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
    state2: MutableState<String>,
    lazyGridScope: LazyGridScope
) {
    if (z) {
        // The fixed key "upload" must not equal any mediaId.
        lazyGridScope.item(key = "upload") {
            UploadTile(onClick = { pickMedia(context, launcher, launcher1) })
        }
    }
    // Items are keyed by mediaId, so ids must be unique across server and local items or the grid
    // rejects the duplicate keys.
    lazyGridScope.items(reviewItems(state), key = { it.media.mediaId }) { item ->
        ReviewTile(item, loader, dto, gateway, state1, state2)
    }
}

/* Returns null when the ref is empty, cannot be opened or yields no media item. */
private fun openItem(session: AppSession, row: ReviewMediaDto): ReviewItemUi? {
    if (row.wrappedRef.size == 0) {
        return null
    }
    // Errors from opening the ref become null, so one bad row is skipped instead of aborting the
    // load.
    return runCatching { session.openReviewRef(row.wrappedRef) }.getOrNull()?.let { ref ->
        mediaItemFromRef(row.mediaId, ref)?.let { item ->
            ReviewItemUi(item, row.source, row.uploaderKind, row.uploaderLabel, row.ownerPublicKey, row.createdAt)
        }
    }
}
