package dev.gather.android.features.discussion

import androidx.compose.runtime.MutableState

import dev.gather.android.media.MediaItemUi

/**
 * Binds setSelectedMedia to one state as a (MediaItemUi) -> Unit callback.
 */
private class MediaSelectionHandler(
  private val selectedMedia: MutableState<MediaItemUi?>,
) : (MediaItemUi) -> Unit {
  override fun invoke(it: MediaItemUi) {
    setSelectedMedia(selectedMedia, it)
  }
}
