/*
 * Draws a small pill-shaped badge holding one line of text, with the tone choosing its background
 * and text colors from the theme palette. The Int overload turns a count into display text and
 * hands off to the String version, so both share the same look.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * 数字气泡。计数 ≤99 显示原值，>99 显示 "99+"。
 */
@Composable
fun GBadge(text: String, modifier: Modifier = Modifier, tone: GBadgeTone = GBadgeTone.Danger) {
    val colors = GatherTheme.colors
    val background = when (tone) {
        GBadgeTone.Danger -> colors.statusDanger
        GBadgeTone.Neutral -> colors.surfaceMuted
        GBadgeTone.Brand -> colors.brandPrimary
    }
    // Neutral alone has a muted background, so it alone uses secondary text; Danger and Brand
    // share the on-primary color.
    val foreground = when (tone) {
        GBadgeTone.Neutral -> colors.textSecondary
        else -> colors.brandOnPrimary
    }
    // Clipping comes before background so the fill takes the pill shape, and the padding sits
    // inside the fill. The 18 dp minimum keeps one digit near-circular while longer text widens
    // it.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 18.dp, minHeight = 18.dp)
            .clip(GatherTheme.shapes.pill)
            .background(background)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, style = GatherTheme.typography.mini, color = foreground, maxLines = 1)
    }
}

@Composable
fun GBadge(count: Int, modifier: Modifier = Modifier, tone: GBadgeTone = GBadgeTone.Danger) {
    // Zero and negatives pass through unchanged, e.g. 0 gives "0" and -5 gives "-5"; 100 gives
    // "99+".
    val display = if (count > 99) "99+" else count.toString()
    GBadge(display, modifier, tone)
}

@Preview(showBackground = true)
@Composable
private fun GBadgePreview() {
    GatherTheme {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(16.dp),
        ) {
            GBadge(count = 3)
            GBadge(count = 12)
            GBadge(count = 99)
            GBadge(count = 100)
            // 9999 exceeds the cap, so this shows "99+" in the Neutral colors.
            GBadge(count = 9999, tone = GBadgeTone.Neutral)
            GBadge(count = 12, tone = GBadgeTone.Brand)
        }
    }
}
