/*
 * Draws a horizontal rule at hairline thickness in the theme's borderDefault color; GCell places
 * one under each row unless showDivider is false.
 */
package dev.gather.android.designsystem.components

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/** 列表行之间的发丝分隔线（hairline，borderDefault）。 */
@Composable
fun GHairlineDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier = modifier, thickness = GatherDimens.hairline, color = GatherTheme.colors.borderDefault)
}
