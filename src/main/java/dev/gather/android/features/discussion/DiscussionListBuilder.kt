package dev.gather.android.features.discussion

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaGateway
import dev.gather.android.media.MediaItemUi
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession

/**
 * Wraps everything buildDiscussionList needs so the list content can be passed wherever a plain
 * (LazyListScope) -> Unit is expected.
 */
private class DiscussionListBuilder(
  private val items: List<DiscussionItem>,
  private val coordinator: DiscussionCoordinator,
  private val isOrganizer: Boolean,
  private val colors: GatherColors,
  private val session: AppSession,
  private val serverContext: ServerContextDto,
  private val loader: MediaBitmapLoader,
  private val gateway: MediaGateway,
  private val state: MutableState<MediaItemUi?>,
) : (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) {
    // Captured values are forwarded unchanged; this builder holds no state of its own.
    scope.buildDiscussionList(items, coordinator, isOrganizer, colors, session, serverContext, loader, gateway, state)
  }
}
