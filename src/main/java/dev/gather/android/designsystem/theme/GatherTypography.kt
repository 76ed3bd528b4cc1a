/*
 * Turns the raw typography tokens into Compose TextStyles. gatherTypography maps each token style
 * through textStyle, giving code the monospace family and the rest the default one, and
 * GatherTheme hands the result to its locals and to Material3.
 */
package dev.gather.android.designsystem.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import dev.gather.android.designsystem.Tokens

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
) {
    /** 三级标题 = title 档（与 GRichText 的 level ≥ 3 一致）。 */
    val h3: TextStyle get() = title
}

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
 * The token weight becomes a FontWeight, which accepts only 1 to 1000. size and lineHeight are
 * read as sp so they follow the user's font scale; for example, size 16 yields 16.sp.
 */
private fun Tokens.Typography.Style.textStyle(family: FontFamily = FontFamily.Default): TextStyle =
    TextStyle(
        fontFamily = family,
        fontWeight = FontWeight(weight),
        fontSize = size.sp,
        lineHeight = lineHeight.sp,
    )
