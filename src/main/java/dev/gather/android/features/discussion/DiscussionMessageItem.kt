package dev.gather.android.features.discussion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaGateway
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession
import dev.gather.core.DiscussionMedia

/**
 * Renders one row of a lazy discussion list. Picking a media item in the bubble writes it into
 * selectedMedia, so code that reads that state can react to it.
 */
private class DiscussionMessageItem(
    private val items: List<DiscussionUiMessage>,
    private val visibleMessages: List<DiscussionUiMessage>,
    private val colors: GatherColors,
    private val session: AppSession,
    private val context: ServerContextDto,
    private val bitmapLoader: MediaBitmapLoader,
    private val mediaClient: MediaGateway,
    private val selectedMedia: MutableState<DiscussionMedia?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val message = items[index]
        // At index 0 this is null, so the first row always gets a day header.
        val previous = visibleMessages.getOrNull(index - 1)
        // A day header is shown before the first message of each day.
        val startsDay = previous == null || previous.sentAt.dayKey() != message.sentAt.dayKey()
        Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s2)) {
            if (startsDay) {
                Text(
                    message.sentAt.dayLabel(),
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.textTertiary,
                    style = GatherTheme.typography.mini,
                    textAlign = TextAlign.Center,
                )
            }
            // remember keeps one lambda across recompositions of this row, so MessageBubble
            // receives the same callback instance each time.
            val onSelectedChange = remember { { media: DiscussionMedia -> selectedMedia.value = media } }
            MessageBubble(
                message = message,
                session = session,
                context = context,
                colors = colors,
                bitmapLoader = bitmapLoader,
                mediaClient = mediaClient,
                onSelectedChange = onSelectedChange,
            )
        }
    }
}
