package dev.gather.android.features.discussion

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import dev.gather.android.media.MediaSource
import dev.gather.android.media.MediaSourceError
import dev.gather.android.media.MediaUploadManager
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession

private suspend fun attachMedia(
  localError: MutableState<String?>,
  context: Context,
  uri: Uri,
  session: AppSession,
  serverContext: ServerContextDto,
  manager: MediaUploadManager,
  activity: ActivityDto,
) {
  // Clears the previous error first so a stale message never outlives a new attempt.
  setLocalError(localError, null)
  // Failures from prepare or start become a message. MediaSourceError keeps its own text; anything
  // else gets a generic one.
  runCatching {
    val media = MediaSource.prepare(
      context = context,
      uri = uri,
      mediaCache = session.mediaCache(),
    )
    // With a blank endpoint nothing uploads, so the prepared cache file is deleted.
    if (serverContext.endpoint.isBlank()) {
      session.mediaCache().delete(media.file)
      setLocalError(localError, "当前为离线 fixture，媒体上传需要真实 server")
      // Returns from attachMedia itself, skipping the upload.
      return
    }
    manager.start(
      serverId = serverContext.serverId,
      activityId = activity.activityId,
      media = media,
    )
  }.exceptionOrNull()?.let { throwable ->
    setLocalError(localError, if (throwable is MediaSourceError) throwable.message else "附件读取失败")
  }
}
