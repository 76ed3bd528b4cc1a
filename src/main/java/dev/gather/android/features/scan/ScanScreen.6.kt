package dev.gather.android.features.scan

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * Full-width, outline-only button with no fill behind the label.
 */
@Composable
private fun ScannerOutlineButton(
    label: String,
    onClick: () -> Unit,
) {
    val colors = GatherTheme.colors
    // Clip comes before clickable so the press ripple stays inside the rounded shape, and the
    // border reuses that shape so the outline follows the clipped corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(GatherDimens.controlHeight)
            .clip(GatherTheme.shapes.md)
            .border(GatherDimens.border, colors.scannerHint.copy(alpha = 0.45f), GatherTheme.shapes.md)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = colors.scannerResultText, style = GatherTheme.typography.button)
    }
}
