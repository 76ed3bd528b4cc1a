/*
 * Draws a full-width rounded card that stacks its content in a column, styled from the current
 * GatherTheme. Whether the theme is dark and whether the card is highlighted decide if it gets a
 * shadow, a border or both. A non-null onClick makes the whole surface clickable.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.Tokens
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * GCard — the default content surface.
 *
 * Light theme draws a soft shadow; dark theme (or a highlighted card) draws a border instead.
 */
@Composable
public fun GCard(
    modifier: Modifier = Modifier,
    padding: Dp = GatherDimens.S4,
    highlighted: Boolean = false,
    onClick: (() -> Unit)? = null,
    // Other names callers use: contentPadding for padding. elevation is the shadow (0.dp draws none).
    contentPadding: Dp = padding,
    elevation: Dp = Tokens.Shadow.card.blur.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // contentPadding defaults to padding, so callers may pass either name; if both are passed,
    // contentPadding wins.
    val padding = contentPadding
    val colors = GatherTheme.colors
    val shape = GatherTheme.shapes.md

    // The shadow is drawn only in the light theme; in the dark theme, elevation has no effect.
    val shadowMod = if (!GatherTheme.isDark) {
        Modifier.shadow(
            elevation = elevation,
            shape = shape,
            ambientColor = Color.Black.copy(alpha = Tokens.Shadow.card.lightOpacity),
            spotColor = Color.Black.copy(alpha = Tokens.Shadow.card.lightOpacity),
        )
    } else Modifier

    // A highlighted card in the light theme gets both the shadow and this border.
    val borderMod = if (GatherTheme.isDark || highlighted) {
        Modifier.border(
            width = GatherDimens.Border,
            color = colors.borderDefault,
            shape = shape,
        )
    } else Modifier

    val clickMod = if (onClick != null) {
        Modifier.clickable(onClick = onClick)
    } else Modifier

    // The modifier order matters: shadow before clip keeps the shadow outside the clipped shape,
    // and clip before background and clickable keeps the fill and press feedback inside the
    // rounded corners. Padding comes last, so the padded area still responds to clicks.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(shadowMod)
            .clip(shape)
            .background(if (highlighted) colors.surfaceElevated else colors.surface)
            .then(borderMod)
            .then(clickMod)
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

// region preview

@Preview(showBackground = true)
@Composable
private fun GCardPreview() {
    // The preview needs GatherTheme because GCard reads its colors, shapes and isDark.
    GatherTheme {
        GCard {
            Text("Standard card", style = GatherTheme.typography.h3, color = GatherTheme.colors.textPrimary)
        }
    }
}

// endregion
