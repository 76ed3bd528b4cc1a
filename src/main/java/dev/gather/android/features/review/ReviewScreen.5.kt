package dev.gather.android.features.review

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.media.PendingMediaUpload

// Lists pending media uploads with their status, the actions that apply to each
// one and, while the upload is still running, its progress.
@Composable
private fun UploadList(
    items: List<PendingMediaUpload>,
    failedPublishTitles: Set<String>,
    onRemoveMedia: (String) -> Unit,
    onRetryMedia: (String) -> Unit,
    onCancelMedia: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = GatherDimens.s3),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
    ) {
        items.forEach { upload ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GatherTheme.colors.surface, GatherTheme.shapes.sm)
                    .padding(GatherDimens.s2),
                verticalArrangement = Arrangement.spacedBy(GatherDimens.s1),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only kind 1 gets the first label, and every other value gets the second.
                    Text(
                        text = if (upload.kind == 1) "照片" else "视频",
                        style = GatherTheme.typography.mini,
                        color = GatherTheme.colors.textSecondary,
                    )
                    // Either an upload failure or a publish failure turns the label to the danger
                    // color.
                    val failed = upload.state == "failed" || upload.mediaId in failedPublishTitles
                    val label = when {
                        // Order matters here. The uploaded-and-failed-publish case must come
                        // before plain uploaded, and the failed state counts only for items not
                        // yet uploaded.
                        upload.isUploaded && upload.mediaId in failedPublishTitles -> "发布失败"
                        upload.isUploaded -> "发布中"
                        upload.state == "failed" -> "失败"
                        else -> "上传中"
                    }
                    Text(
                        text = label,
                        style = GatherTheme.typography.mini,
                        color = if (failed) GatherTheme.colors.statusDanger else GatherTheme.colors.textTertiary,
                        modifier = Modifier.padding(start = GatherDimens.s2),
                    )
                    // The weighted spacer pushes the buttons to the row's end.
                    Box(modifier = Modifier.weight(1f))
                    if (upload.state == "failed") {
                        TextButton(onClick = { onRetryMedia(upload.mediaId) }) { Text("重试") }
                    }
                    // This can appear together with retry when both conditions hold.
                    if (upload.mediaId in failedPublishTitles) {
                        TextButton(onClick = { onCancelMedia(upload.mediaId) }) { Text("取消") }
                    }
                    // Remove is offered in every state.
                    TextButton(onClick = { onRemoveMedia(upload.mediaId) }) { Text("移除") }
                }
                // The size must be positive because it is the divisor below. Uploaded items show
                // no bar.
                if (!upload.isUploaded && upload.ciphertextSize > 0L) {
                    // remember is keyed on upload, so a new upload value rebuilds the lambda. The
                    // ratio is clamped to 0..1; for example, 512 of 2048 bytes gives 0.25, and an
                    // offset beyond the size shows full.
                    val progress = remember(upload) { { (upload.receivedOffset.toFloat() / upload.ciphertextSize).coerceIn(0f, 1f) } }
                    LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}
