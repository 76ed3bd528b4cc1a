/*
 * Draws a full-screen code-scanner screen in Compose: a top bar with an optional back button and a
 * title, then a body chosen by the GScannerState the caller passes in. Scanning shows a drawn
 * viewfinder with a hint, PermissionDenied shows an icon and two lines of text, and Result shows a
 * card with a title and an optional message. Nothing here holds state of its own, so the screen
 * changes only when the caller recomposes it with a new state.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import dev.gather.android.R
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * The callbacks are nullable so that their controls are left out entirely when a caller passes
 * null, not shown as disabled.
 */
@Composable
fun GScanner(
    state: GScannerState,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    onManualInput: (() -> Unit)? = null,
) {
    val colors = GatherTheme.colors
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.scannerBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = GatherDimens.S2, vertical = GatherDimens.S2),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button is composed only when onBack is set. The title keeps its start
            // padding either way, so without the button it sits S1 in from the row's padded edge.
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    GIcon(
                        res = R.drawable.ic_content_chevron_left,
                        contentDescription = "返回",
                        tint = colors.scannerHint,
                    )
                }
            }
            Text(
                "扫一扫",
                modifier = Modifier.padding(start = GatherDimens.S1),
                style = GatherTheme.typography.title,
                color = colors.scannerHint,
            )
        }

        // weight(1f) gives this body all the height left under the top bar, so Arrangement.Center
        // centers each state's content in that space rather than in the whole screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(GatherDimens.S4),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each branch draws only its own content. The manual-input button is added after the
            // when, so it can follow whichever state is shown.
            when (state) {
                GScannerState.Scanning -> {
                    ScannerFrame()
                    Spacer(Modifier.height(GatherDimens.S4))
                    Text(
                        "将二维码放入框内",
                        style = GatherTheme.typography.body,
                        color = colors.scannerHint,
                    )
                }

                GScannerState.PermissionDenied -> {
                    GIcon(
                        res = R.drawable.ic_content_close,
                        contentDescription = null,
                        size = GatherDimens.IconEmpty,
                        tint = colors.scannerHint,
                    )
                    Spacer(Modifier.height(GatherDimens.S3))
                    Text(
                        "需要相机权限",
                        style = GatherTheme.typography.heading,
                        color = colors.scannerHint,
                    )
                    Text(
                        "可在系统设置中开启，或先手动输入",
                        style = GatherTheme.typography.sub,
                        color = colors.scannerHint,
                    )
                }

                is GScannerState.Result -> {
                    Surface(
                        color = colors.scannerResultBg,
                        shape = GatherTheme.shapes.md,
                    ) {
                        Column(
                            modifier = Modifier.padding(GatherDimens.S4),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                state.title,
                                style = GatherTheme.typography.heading,
                                color = colors.scannerResultText,
                            )
                            // Reading the message once into a local lets the null check smart-cast
                            // it. A null message drops both the spacer and the second text,
                            // leaving only the title in the card.
                            val message = state.message
                            if (message != null) {
                                Spacer(Modifier.height(GatherDimens.S2))
                                Text(
                                    message,
                                    style = GatherTheme.typography.sub,
                                    color = colors.scannerResultTextSecondary,
                                )
                            }
                        }
                    }
                }
            }

            // Result hides the button even when onManualInput is given, so the button appears only
            // under Scanning or PermissionDenied.
            if (onManualInput != null && state !is GScannerState.Result) {
                Spacer(Modifier.height(GatherDimens.S4))
                GButton(
                    text = "手动输入",
                    onClick = onManualInput,
                    style = GButtonStyle.Secondary,
                )
            }
        }
    }
}

/**
 * Draws a fixed 240 dp viewfinder with eight strokes, two per corner, forming L shapes, plus one
 * horizontal line across the middle.
 */
@Composable
private fun ScannerFrame() {
    val colors = GatherTheme.colors
    Box(
        modifier = Modifier.size(240.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Converting to pixels inside the draw scope scales the sizes with screen density. On
            // the 240 dp box, each 30 dp corner arm covers an eighth of a side.
            val corner = 30.dp.toPx()
            val stroke = 3.dp.toPx()
            val w = size.width
            val h = size.height
            val frameColor = colors.scannerFrame

            // Top-left
            drawLine(frameColor, start = Offset(0f, corner), end = Offset(0f, 0f), strokeWidth = stroke, cap = StrokeCap.Square)
            // Square caps extend each stroke half its width past its end points, so the two arms
            // meet in a filled corner instead of a notch. Strokes on an edge are centered on it,
            // so half of each 3 dp stroke lies outside the box's bounds.
            drawLine(frameColor, start = Offset(0f, 0f), end = Offset(corner, 0f), strokeWidth = stroke, cap = StrokeCap.Square)
            // Top-right
            drawLine(frameColor, start = Offset(w - corner, 0f), end = Offset(w, 0f), strokeWidth = stroke, cap = StrokeCap.Square)
            drawLine(frameColor, start = Offset(w, 0f), end = Offset(w, corner), strokeWidth = stroke, cap = StrokeCap.Square)
            // Bottom-left
            drawLine(frameColor, start = Offset(0f, h - corner), end = Offset(0f, h), strokeWidth = stroke, cap = StrokeCap.Square)
            drawLine(frameColor, start = Offset(0f, h), end = Offset(corner, h), strokeWidth = stroke, cap = StrokeCap.Square)
            // Bottom-right
            drawLine(frameColor, start = Offset(w - corner, h), end = Offset(w, h), strokeWidth = stroke, cap = StrokeCap.Square)
            drawLine(frameColor, start = Offset(w, h), end = Offset(w, h - corner), strokeWidth = stroke, cap = StrokeCap.Square)

            // scanning line
            val lineY = h / 2f
            // The scanning line spans 12% to 88% of the width at half height. On 240 dp that is
            // about 28.8 dp to 211.2 dp, and butt caps end it exactly at those points.
            drawLine(
                color = colors.brandPrimary,
                start = Offset(w * 0.12f, lineY),
                end = Offset(w * 0.88f, lineY),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Butt,
            )
        }
    }
}

@Preview(showBackground = true)
@Composable private fun GScannerPreview() {
    // Passing both callbacks shows the back button and the manual-input button together.
    GatherTheme { GScanner(state = GScannerState.Scanning, onBack = {}, onManualInput = {}) }
}

@Preview(showBackground = true)
@Composable private fun GScannerPermissionPreview() {
    GatherTheme { GScanner(state = GScannerState.PermissionDenied) }
}

@Preview(showBackground = true)
@Composable private fun GScannerResultPreview() {
    // No callbacks are passed here, and the manual-input button would be hidden in the Result
    // state in any case.
    GatherTheme { GScanner(state = GScannerState.Result(title = "加入项目", message = "毕设打磨组")) }
}
