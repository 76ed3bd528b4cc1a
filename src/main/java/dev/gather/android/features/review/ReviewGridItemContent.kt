package dev.gather.android.features.review

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaGateway
import dev.gather.android.media.MediaItemUi
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.toHex

// Grid item for one review entry: its owner's profile, a bitmap loader and a selection action.
internal class ReviewGridItemContent(
  private val items: List<ReviewItemUi>,
  private val bitmapLoader: MediaBitmapLoader,
  private val serverContext: ServerContextDto,
  private val client: MediaGateway,
  private val profilesState: MutableState<Map<String, GlobalProfileDto>>,
  private val selectedState: MutableState<MediaItemUi?>,
) : @Composable LazyGridItemScope.(Int) -> Unit by @Composable { index ->
  val ui = items[index]
  /**
   * Profiles are keyed by the owner's public key in hex, so an unloaded profile yields null. The
   * bitmap load sits inside a suspend block, so nothing is fetched while this cell is being
   * composed.
   */
  ReviewMediaCell(
    ui,
    profilesState.value[toHex(ui.ownerPublicKey)],
    suspend { bitmapLoader.load(serverContext.serverId, ui.media, client, 512) },
    { selectedState.value = ui.media },
  )
}
