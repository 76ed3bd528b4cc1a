package dev.gather.android.designsystem.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import dev.gather.android.designsystem.Tokens

/**
 * Only code overrides the family, to Monospace. Every other style uses FontFamily.Default.
 */
fun gatherTypography(): GatherTypography = GatherTypography(
    display = Tokens.Typography.display.textStyle(),
    heading = Tokens.Typography.heading.textStyle(),
    title = Tokens.Typography.title.textStyle(),
    body = Tokens.Typography.body.textStyle(),
    sub = Tokens.Typography.sub.textStyle(),
    mini = Tokens.Typography.mini.textStyle(),
    button = Tokens.Typography.button.textStyle(),
    code = Tokens.Typography.code.textStyle(family = FontFamily.Monospace),
)

/**
 * FontWeight throws unless weight is in 1..1000. Sizes become sp and scale with the user's font
 * size, so size 16 gives 16.sp.
 */
private fun Tokens.Typography.Style.textStyle(family: FontFamily = FontFamily.Default): TextStyle =
    TextStyle(
        fontFamily = family,
        fontWeight = FontWeight(weight),
        fontSize = size.sp,
        lineHeight = lineHeight.sp,
    )
