package dev.gather.android.features.review

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import dev.gather.android.media.MediaUploadManager
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

// Receives the media picked by the user and hands it on for upload.
internal class ReviewMediaListCallback(
  private val scope: CoroutineScope,
  private val state: MutableState<ReviewUploadState>,
  private val context: Context,
  private val session: AppSession,
  private val serverContext: ServerContextDto,
  private val manager: MediaUploadManager,
  private val activity: ActivityDto,
) : (List<Uri>?) -> Unit by ({ uriList -> uploadMediaList(scope, state, context, session, serverContext, manager, activity, uriList) })
