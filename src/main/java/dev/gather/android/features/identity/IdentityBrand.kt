/*
 * Paints the shared branded look for identity screens: a full-size backdrop with a vertical
 * gradient through three theme colors and a faint radial glow at the top center, and a centered
 * header that stacks the logo and three text lines. Both read their colors from GatherTheme when
 * composed, so they follow the active theme. The backdrop hands its content lambda to its Box, so
 * callers place their own children inside it and can align them with BoxScope.
 */
package dev.gather.android.features.identity

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.gather.android.R
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

@Composable
internal fun IdentityBrandBackdrop(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val colors = GatherTheme.colors
    // In modifier order the gradient background is painted first and the drawBehind glow after it,
    // so the glow sits over the gradient but under the content; with its center at y = 0, only the
    // lower half of the 320dp circle shows.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(colors.surface, colors.canvas, colors.brandSoft),
                ),
            )
            .drawBehind {
                // Soft glow fading out from the top center
                drawRect(
                    Brush.radialGradient(
                        colors = listOf(colors.brandPrimary.copy(alpha = 0.14f), colors.brandPrimary.copy(alpha = 0f)),
                        center = Offset(size.width / 2f, 0f),
                        radius = 320.dp.toPx(),
                    ),
                )
            },
        content = content,
    )
}

/**
 * Fills the width and centers each child, with GatherDimens.s3 of space between items.
 */
@Composable
internal fun IdentityBrandHeader(modifier: Modifier = Modifier) {
    val colors = GatherTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GatherDimens.s3),
    ) {
        // A null contentDescription marks the logo as decorative for accessibility; Fit keeps its
        // aspect ratio inside the 96dp box.
        Image(
            painter = painterResource(R.drawable.ic_brand_logo),
            contentDescription = null,
            modifier = Modifier.size(96.dp),
            contentScale = ContentScale.Fit,
        )
        // The title uses the display style in the brand color.
        Text(
            text = "真遇",
            style = GatherTheme.typography.display,
            color = colors.brandPrimary,
        )
        Text(
            text = "遇见真美好",
            style = GatherTheme.typography.heading,
            color = colors.textPrimary,
            textAlign = TextAlign.Center,
        )
        // The embedded newline splits the description into two centered lines.
        Text(
            text = "一个只服务线下的私密小组工具。\n没有推荐流，没有信息轰炸。",
            style = GatherTheme.typography.body,
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}
