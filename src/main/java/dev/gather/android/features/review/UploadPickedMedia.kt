package dev.gather.android.features.review

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import dev.gather.android.media.MediaSource
import dev.gather.android.media.MediaSourceError
import dev.gather.android.media.MediaUploadManager
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession

internal suspend fun uploadPickedMedia(
    uris: List<Uri>,
    localError: MutableState<String?>,
    appContext: Context,
    session: AppSession,
    context: ServerContextDto,
    uploadManager: MediaUploadManager,
    activity: ActivityDto,
) {
    // Cleared once per pick, so an earlier error disappears; if several files fail, only the last
    // failure's message remains.
    localError.value = null
    // Each URI is handled on its own, so one failure does not stop the rest.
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
            // Only MediaSourceError messages are shown as they are; any other failure gets the
            // generic text.
            localError.value = if (error is MediaSourceError) error.message else "媒体读取失败"
        }
    }
}
