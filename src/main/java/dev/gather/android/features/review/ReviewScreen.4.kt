package dev.gather.android.features.review

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarShape
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.GlobalProfileDto

// Draws one review media item with its loading state, uploader line and source label.
// Images are loaded once per media id; other media kinds show a placeholder label.
@Composable
private fun ReviewMediaCell(
    ui: ReviewItemUi,
    dto: GlobalProfileDto?,
    load: suspend () -> Bitmap?,
    onClick: () -> Unit,
) {
    // Keyed on the media id so a reused cell drops the previous item's bitmap and failure flag
    // instead of showing them for the new item.
    var bitmap by remember(ui.media.mediaId) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(ui.media.mediaId) { mutableStateOf(false) }
    // Restarts only when the media id changes; a new `load` lambda for the same id does not
    // trigger a reload.
    LaunchedEffect(ui.media.mediaId) {
        // Non-image media never call `load`, so their bitmap stays null and `failed` stays false.
        if (!ui.media.isImage) {
            return@LaunchedEffect
        }
        // Exceptions from `load` set `failed`; a null result leaves both states unchanged, so the
        // cell keeps showing the loading text.
        runCatching { load() }
            .onSuccess { b -> bitmap = b }
            .onFailure { failed = true }
    }
    val uploaderName =
        when {
            // Kind 2 ignores `dto` and uses its own label, falling back to a fixed name when
            // blank.
            ui.uploaderKind == 2 ->
                ui.uploaderLabel.takeIf { it.isNotBlank() } ?: "管理员设备"
            dto != null ->
                dto.displayName?.takeIf { it.isNotBlank() } ?: "成员"
            else -> "成员"
        }
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.S1)) {
        Box(
            modifier =
                Modifier
                    .aspectRatio(1f)
                    .background(GatherTheme.colors.prototypeMediaCell, GatherTheme.shapes.sm)
                    .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // Local copy lets the compiler smart-cast the delegated state to non-null.
            val bmp = bitmap
            // Branch order matters: a loaded bitmap wins, video is checked before other non-image
            // media, and the failure text is reachable only for images.
            when {
                bmp != null ->
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "图片媒体",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                ui.media.isVideo ->
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(text = "▶", color = GatherTheme.colors.textSecondary, style = GatherTheme.typography.heading)
                        Text(text = "视频", color = GatherTheme.colors.textTertiary, style = GatherTheme.typography.mini)
                    }
                !ui.media.isImage ->
                    Text(text = "附件", color = GatherTheme.colors.textTertiary, style = GatherTheme.typography.mini)
                failed ->
                    Text(text = "加载失败", color = GatherTheme.colors.statusDanger, style = GatherTheme.typography.mini)
                else ->
                    Text(text = "加载中…", color = GatherTheme.colors.textTertiary, style = GatherTheme.typography.mini)
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GatherDimens.S1),
        ) {
            // Kind 2 gets a fixed initial; others use the first character of the resolved name,
            // which is never blank.
            GAvatar(
                name = if (ui.uploaderKind == 2) "管" else uploaderName.take(1),
                avatarChoice = dto?.avatar,
                size = GAvatarSize.Small,
                shape = GAvatarShape.Circle,
            )
            Text(
                text = uploaderName,
                color = GatherTheme.colors.textSecondary,
                style = GatherTheme.typography.mini,
                maxLines = 1,
            )
        }
        // Only source 2 gets the first label; every other value shows the second.
        Text(
            text =
                if (ui.source == 2) {
                    "正式群"
                } else {
                    "回顾上传"
                },
            color = GatherTheme.colors.textTertiary,
            style = GatherTheme.typography.mini,
        )
    }
}
