package dev.gather.android.features.discussion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaGateway
import dev.gather.android.media.MediaItemUi
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession

// Message body that draws optional text followed by a column of media thumbnails.
@Composable
private fun MessageContent(
    text: String,
    media: List<MediaItemUi>,
    isMine: Boolean,
    session: AppSession,
    dto: ServerContextDto,
    loader: MediaBitmapLoader,
    gateway: MediaGateway,
    onMediaClick: (MediaItemUi) -> Unit,
    colors: GatherColors,
) {
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s1)) {
        // Blank or whitespace-only text draws no bubble, so a media-only message shows just its
        // thumbnails with no empty padded box.
        if (text.isNotBlank()) {
            // Background comes before padding so the fill covers the padded area. Own messages use
            // the brand colors and others use the surface colors.
            Text(
                text = text,
                style = GatherTheme.typography.body,
                color = if (isMine) colors.brandOnPrimary else colors.textPrimary,
                modifier = Modifier
                    .background(
                        color = if (isMine) colors.brandPrimary else colors.surface,
                        shape = GatherTheme.shapes.md,
                    )
                    .padding(GatherDimens.s3),
            )
        }
        for (m in media) {
            // Each click reports the item from its own iteration, not the last item.
            DiscussionMediaThumb(m, session, dto, loader, gateway) { onMediaClick(m) }
        }
    }
}
