package dev.gather.android.features.scan

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.theme.GatherTheme

// Draws the corner brackets of the scan frame and the animated scan line that moves inside it.
@Composable
private fun ScanFrame(active: Boolean) {
    val colors = GatherTheme.colors
    val transition = rememberInfiniteTransition(label = "scan-line")
    // The scan line moves down over 2400 ms and then back up, so one full cycle takes 4800 ms.
    // Linear easing keeps its speed constant.
    val scanLine by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2400, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scan-line-position",
    )
    Box(modifier = Modifier.size(240.dp)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val corner = 30.dp.toPx()
            val stroke = 3.dp.toPx()
            val right = size.width
            val bottom = size.height
            val color = colors.brandPrimary

            // Each pair of lines forms one L-shaped bracket with 30dp arms. Square caps extend
            // each end by half the stroke, so the two arms meet without a notch.
            drawLine(color, Offset(0f, corner), Offset(0f, 0f), stroke, StrokeCap.Square)
            drawLine(color, Offset(0f, 0f), Offset(corner, 0f), stroke, StrokeCap.Square)
            drawLine(color, Offset(right - corner, 0f), Offset(right, 0f), stroke, StrokeCap.Square)
            drawLine(color, Offset(right, 0f), Offset(right, corner), stroke, StrokeCap.Square)
            drawLine(color, Offset(0f, bottom - corner), Offset(0f, bottom), stroke, StrokeCap.Square)
            drawLine(color, Offset(0f, bottom), Offset(corner, bottom), stroke, StrokeCap.Square)
            drawLine(color, Offset(right - corner, bottom), Offset(right, bottom), stroke, StrokeCap.Square)
            drawLine(color, Offset(right, bottom), Offset(right, bottom - corner), stroke, StrokeCap.Square)

            if (active) {
                // The line's y runs from 12dp to height minus 12dp, so it stays inside the
                // brackets. In the 240dp box it moves between 12dp and 228dp.
                val y = 12.dp.toPx() + (size.height - 24.dp.toPx()) * scanLine
                // The gradient covers the same 8%–92% span as the line, so it fades out at both
                // ends. At 240dp that is 19.2dp to 220.8dp.
                val sweep = Brush.horizontalGradient(
                    listOf(
                        colors.brandPrimary.copy(alpha = 0f),
                        colors.brandPrimary,
                        colors.brandPrimary.copy(alpha = 0f),
                    ),
                    startX = size.width * 0.08f,
                    endX = size.width * 0.92f,
                )
                drawLine(
                    brush = sweep,
                    start = Offset(size.width * 0.08f, y),
                    end = Offset(size.width * 0.92f, y),
                    strokeWidth = 2.dp.toPx(),
                )
            }
        }
    }
}
