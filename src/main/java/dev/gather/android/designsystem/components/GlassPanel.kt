/*
 * Wraps content in a floating panel that is clipped to the large shape, filled with the surface
 * color at 85% alpha, outlined with a hairline border and padded by s3.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/** 半透明的浮层面板（如底部操作条）：surface 85% 不透明、lg 圆角、发丝描边。 */
@Composable
fun GlassPanel(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val colors = GatherTheme.colors
    val shape = GatherTheme.shapes.lg
    // Clip comes before background so the fill follows the rounded corners, and the border uses
    // the same shape so it traces that edge.
    Box(
        modifier
            .clip(shape)
            .background(colors.surface.copy(alpha = 0.85f))
            .border(GatherDimens.hairline, colors.borderDefault, shape)
            .padding(GatherDimens.s3),
    ) { content() }
}
