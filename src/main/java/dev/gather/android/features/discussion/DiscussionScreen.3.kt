package dev.gather.android.features.discussion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarShape
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaGateway
import dev.gather.android.media.MediaItemUi
import dev.gather.android.media.mediaItemFrom
import dev.gather.android.model.toHex
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Chat bubble for one discussion message: the sender's name and send time, the message
// content, and the layout that places it on the sender's side.
@Composable
private fun MessageBubble(
    message: DiscussionUiMessage,
    session: AppSession,
    serverContext: ServerContextDto,
    colors: GatherColors,
    mediaLoader: MediaBitmapLoader,
    mediaGateway: MediaGateway,
    onViewMedia: (MediaItemUi) -> Unit,
) {
    val senderKey = message.senderPublicKey.toHex()
    // Keys are hex-encoded once and reused for the cache lookup and the fallback label. Without a
    // cached profile, the label is the fixed prefix plus the first 4 hex characters of the key.
    val name = if (message.mine) "我" else session.profileCache.getByPublicKey(senderKey)?.displayName ?: ("成员 " + senderKey.take(4))
    // sentAt is in seconds and Date expects milliseconds, so 90 becomes 90_000. The 24-hour time
    // uses the device's default time zone.
    val ts = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(message.sentAt * 1000L))
    // Entries that mediaItemFrom maps to null are dropped, so the list can be shorter than
    // message.media or empty.
    val mediaItems = message.media.mapNotNull { mediaItemFrom(it) }
    when {
        message.mine -> Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.widthIn(max = 280.dp)) {
                MessageContent(message.text, mediaItems, true, session, serverContext, mediaLoader, mediaGateway, onViewMedia, colors)
                Text(ts, style = GatherTheme.typography.mini, color = colors.textTertiary)
            }
        }
        else -> Row(horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // The initial is the first character of the label, so every sender without a cached
            // name gets the same initial.
            GAvatar(initials = name.take(1), size = GAvatarSize.Small, shape = GAvatarShape.Rounded)
            // The 280.dp cap makes long text wrap instead of spanning the row.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.widthIn(max = 280.dp)) {
                Text(name, style = GatherTheme.typography.mini, color = colors.textTertiary)
                MessageContent(message.text, mediaItems, false, session, serverContext, mediaLoader, mediaGateway, onViewMedia, colors)
                Text(ts, style = GatherTheme.typography.mini, color = colors.textTertiary)
            }
        }
    }
}
