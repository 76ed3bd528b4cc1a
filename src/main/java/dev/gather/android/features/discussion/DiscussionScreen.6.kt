package dev.gather.android.features.discussion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.media.PendingMediaUpload

/**
 * Renders one row per pending upload; an empty list still draws the padded surface strip.
 */
@Composable
private fun PendingAttachmentBar(
    uploads: List<PendingMediaUpload>,
    failedIds: Set<String>,
    onRemove: (String) -> Unit,
    onRetry: (String) -> Unit,
    onDismiss: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GatherTheme.colors.surface)
            .padding(horizontal = GatherDimens.S3, vertical = GatherDimens.S2),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.S1),
    ) {
        uploads.forEach { upload ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Branch order matters: the failedIds check must precede plain isUploaded, or a
                // finished upload whose send failed would read as still sending.
                val label = when {
                    upload.isUploaded && upload.mediaId in failedIds -> "附件发送失败"
                    upload.isUploaded -> "附件发送中"
                    upload.state == "failed" -> "附件上传失败"
                    else -> "附件上传中"
                }
                Text(
                    text = label,
                    color = if (upload.state == "failed" || upload.mediaId in failedIds) {
                        GatherTheme.colors.statusDanger
                    } else {
                        GatherTheme.colors.textSecondary
                    },
                    style = GatherTheme.typography.mini,
                )
                Spacer(Modifier.weight(1f))
                // Both buttons can show together when the upload state is "failed" and the id is
                // also in failedIds.
                if (upload.state == "failed") {
                    TextButton(
                        onClick = { onRetry(upload.mediaId) },
                    ) {
                        Text("重试")
                    }
                }
                if (upload.mediaId in failedIds) {
                    TextButton(
                        onClick = { onDismiss(upload.mediaId) },
                    ) {
                        Text("重发")
                    }
                }
                TextButton(
                    onClick = { onRemove(upload.mediaId) },
                ) {
                    Text("移除")
                }
            }
            // The size check avoids dividing by zero; 512 of 2048 received gives 0.25, and
            // coerceIn keeps out-of-range offsets within 0 to 1.
            if (!upload.isUploaded && upload.ciphertextSize > 0L) {
                LinearProgressIndicator(
                    progress = { (upload.receivedOffset.toFloat() / upload.ciphertextSize).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
