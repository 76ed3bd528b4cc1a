package dev.gather.android.features.review

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaGateway
import dev.gather.android.media.MediaItemUi
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.ServerContextDto

// Builds the content of the review grid.
internal class ReviewGridContent(
  private val enabled: Boolean,
  private val context: Context,
  private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
  private val pickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
  private val uploadState: MutableState<ReviewUploadState>,
  private val bitmapLoader: MediaBitmapLoader,
  private val serverContext: ServerContextDto,
  private val client: MediaGateway,
  private val profilesState: MutableState<Map<String, GlobalProfileDto>>,
  private val selectedState: MutableState<MediaItemUi?>,
) : (LazyGridScope) -> Unit by ({
  /**
   * The delegate lambda is built once, at construction, so enabled and the launchers stay fixed
   * for this instance; only the MutableState fields reflect later changes. A changed enabled flag
   * therefore needs a new instance, and the grid scope arrives as the last argument.
   */
  buildReviewGrid(
    enabled,
    context,
    notificationLauncher,
    pickLauncher,
    uploadState,
    bitmapLoader,
    serverContext,
    client,
    profilesState,
    selectedState,
    it
  )
})
