package dev.gather.android.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.tooling.preview.Preview
import dev.gather.android.designsystem.Tokens
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * Bottom sheet surface with rounded top corners, an optional grip handle and
 * an optional summary slot. Tapping the grip/summary block toggles [expanded]
 * through [onExpandedChange]; [content] is only shown while expanded.
 *
 * - [summary]: shown below the grip when not null.
 * - [showsGrip]: defaults to true; pass false to hide the grip handle.
 */
@Composable
fun GBottomSheet(
    expanded: Boolean = false,
    onExpandedChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
    summary: @Composable (() -> Unit)? = null,
    showsGrip: Boolean = true,
    // Other names callers use: isVisible / onVisibleChange for expanded / onExpandedChange,
    // header for summary, handleActionVisible for showsGrip, and onHandleTap for the whole
    // grip/summary tap (default: toggle through onVisibleChange).
    isVisible: Boolean = expanded,
    onVisibleChange: (Boolean) -> Unit = onExpandedChange,
    onHandleTap: () -> Unit = { onVisibleChange(!isVisible) },
    header: @Composable (() -> Unit)? = summary,
    handleActionVisible: Boolean = showsGrip,
    content: @Composable ColumnScope.() -> Unit,
) {
    val expanded = isVisible
    val summary = header
    val showsGrip = handleActionVisible
    val colors = GatherTheme.colors
    // Only the top corners are rounded.
    val shape = RoundedCornerShape(
        topStart = 16.dp,
        topEnd = 16.dp,
    )
    // The shadow is drawn in the light theme only.
    val shadowModifier = if (!GatherTheme.isDark) {
        Modifier.shadow(
            elevation = Tokens.Shadow.sheet.blur.dp,
            shape = shape,
            ambientColor = Color.Black.copy(alpha = Tokens.Shadow.sheet.lightOpacity),
            spotColor = Color.Black.copy(alpha = Tokens.Shadow.sheet.lightOpacity),
        )
    } else {
        Modifier
    }
    // The caller's modifier comes first, so its padding or offset applies outside the shadow. Zero
    // tonal elevation keeps the fill exactly colors.surface.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(shadowModifier),
        shape = shape,
        color = colors.surface,
        tonalElevation = 0.dp,
    ) {
        // The padding sits inside the Surface, so the sheet colour extends behind the navigation
        // bar while the grip, summary and content stay above it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            // Grip + summary live inside one tappable column so the whole top
            // block is the sheet's expand-collapse handle.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onHandleTap)
                    .padding(horizontal = 0.dp, vertical = GatherDimens.s2),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // With no grip and no summary, the tappable block is still as tall as its vertical
                // s2 padding, so a thin strip still toggles the sheet.
                if (showsGrip) {
                    Box(
                        modifier = Modifier
                            .size(width = 36.dp, height = 4.dp)
                            .background(
                                color = colors.borderStrong,
                                shape = GatherTheme.shapes.pill,
                            ),
                    )
                }
                // The summary has no bottom padding of its own because the enclosing column's
                // vertical s2 padding already provides it.
                if (summary != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = GatherDimens.s3,
                                top = GatherDimens.s2,
                                end = GatherDimens.s3,
                                bottom = 0.dp,
                            ),
                    ) { summary() }
                }
            }
            // Collapsing removes the divider and content from composition, so any state remembered
            // inside content is lost and rebuilt on the next expand.
            if (expanded) {
                HorizontalDivider(
                    thickness = GatherDimens.hairline,
                    color = colors.borderDefault,
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(GatherDimens.s3),
                    verticalArrangement = Arrangement.Top,
                ) {
                    content()
                }
            }
        }
    }
}

/**
 * This renders the collapsed state with no summary, so only the grip shows.
 */
@Preview
@Composable private fun GBottomSheetPreview() = GatherTheme { GBottomSheet(expanded = false, onExpandedChange = {}) { } }
