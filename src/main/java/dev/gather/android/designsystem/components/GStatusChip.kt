/*
 * Maps a chip style to a pill tone and draws a GStatusPill; the only style, Status, maps to the
 * Brand tone.
 */
package dev.gather.android.designsystem.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** 行尾的小状态标签（如"我的报名状态"），以品牌色的 [GStatusPill] 绘制。 */
@Composable
fun GStatusChip(text: String, style: GChipStyle, modifier: Modifier = Modifier) {
    val tone = when (style) {
        GChipStyle.Status -> GStatusTone.Brand
    }
    GStatusPill(text = text, modifier = modifier, tone = tone)
}
