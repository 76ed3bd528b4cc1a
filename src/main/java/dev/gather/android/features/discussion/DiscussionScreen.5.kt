package dev.gather.android.features.discussion

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.media.MediaBitmapLoader
import dev.gather.android.media.MediaGateway
import dev.gather.android.media.MediaItemUi
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession

/**
 * Thumbnail for one attachment in a discussion. Tapping anywhere in the cell calls onPreview,
 * whether or not a bitmap has loaded.
 */
@Composable
private fun DiscussionMediaThumb(
    ui: MediaItemUi,
    session: AppSession,
    dto: ServerContextDto,
    loader: MediaBitmapLoader,
    gateway: MediaGateway,
    onPreview: () -> Unit,
) {
    // Both states are keyed on mediaId, so a reused thumb showing a new item never keeps the
    // previous item's bitmap or failure flag.
    var loadedBitmap by remember(ui.mediaId) { mutableStateOf<Bitmap?>(null) }
    var loadFailed by remember(ui.mediaId) { mutableStateOf(false) }
    // Keyed the same way, so a change of mediaId cancels the running load and starts one for the
    // new item.
    LaunchedEffect(ui.mediaId) {
        // Only images get a decoded preview; other media show a placeholder label.
        if (!ui.isImage) return@LaunchedEffect
        val result = runCatching { loader.load(dto.serverId, ui, gateway, 512) }
        result.onSuccess { loadedBitmap = it }
        if (result.exceptionOrNull() != null) loadFailed = true
    }
    // The width fills the parent but is capped at 240dp. Images get a taller cell than the
    // label-only cases.
    Box(
        modifier = Modifier
            .widthIn(max = 240.dp)
            .fillMaxWidth()
            .height(if (ui.isImage) 170.dp else 120.dp)
            .background(GatherTheme.colors.prototypeMediaCell, GatherTheme.shapes.sm)
            .clickable(onClick = onPreview),
        contentAlignment = Alignment.Center,
    ) {
        // A local copy is needed because Kotlin cannot smart-cast a delegated state property to
        // non-null.
        val bm = loadedBitmap
        // Branch order matters: a loaded bitmap wins, and video and audio labels take precedence
        // over the failure text.
        when {
            bm != null -> Image(
                bitmap = bm.asImageBitmap(),
                contentDescription = "图片媒体",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            ui.isVideo -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("▶", color = GatherTheme.colors.textSecondary, style = GatherTheme.typography.heading)
                Text("视频", color = GatherTheme.colors.textTertiary, style = GatherTheme.typography.mini)
            }
            ui.isAudio -> Text("音频附件", color = GatherTheme.colors.textTertiary, style = GatherTheme.typography.mini)
            loadFailed -> Text("附件不可用", color = GatherTheme.colors.statusDanger, style = GatherTheme.typography.mini)
            else -> Text("加载中…", color = GatherTheme.colors.textTertiary, style = GatherTheme.typography.mini)
        }
    }
}
