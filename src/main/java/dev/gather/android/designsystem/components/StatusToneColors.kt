package dev.gather.android.designsystem.components

import androidx.compose.ui.graphics.Color

/** Container, text, and border colors for a status/tone combination. */
private data class StatusToneColors(
    val container: Color,
    val content: Color,
    val border: Color,
)
