package dev.gather.android.designsystem.theme

import androidx.compose.ui.text.TextStyle

/**
 * Gather 文本样式：八档。
 */
data class GatherTypography(
    val display: TextStyle,
    val heading: TextStyle,
    val title: TextStyle,
    val body: TextStyle,
    val sub: TextStyle,
    val mini: TextStyle,
    val button: TextStyle,
    val code: TextStyle,
)
