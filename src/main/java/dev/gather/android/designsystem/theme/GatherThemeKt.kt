@file:JvmName("GatherThemeKt")

package dev.gather.android.designsystem.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.staticCompositionLocalOf

/*
 * CompositionLocal 出口：token 通过 GatherTheme.x 取用。
 */
internal val LocalGatherColors = staticCompositionLocalOf<GatherColors> {
    // This throws when the value is read with no enclosing GatherTheme. A static local recomposes
    // the whole subtree when it changes.
    error("GatherTheme.colors 必须在 GatherTheme { } 内使用")
}
/**
 * This one has a default, so isDark reads as light outside the theme.
 */
internal val LocalGatherDark = staticCompositionLocalOf { false }
/**
 * The code style has no Material slot and is reachable only through GatherTheme.typography.
 */
internal val LocalGatherTypography = staticCompositionLocalOf<GatherTypography> {
    error("GatherTheme.typography 必须在 GatherTheme { } 内使用")
}
internal val LocalGatherShapes = staticCompositionLocalOf<GatherShapes> {
    error("GatherTheme.shapes 必须在 GatherTheme { } 内使用")
}

// 把自有字阶映射到 Material3 的十五个槽位
internal fun GatherTypography.toMaterialTypography(): Typography = Typography(
    displayLarge = display,
    displayMedium = display,
    displaySmall = display,
    headlineLarge = display,
    headlineMedium = heading,
    headlineSmall = heading,
    titleLarge = heading,
    titleMedium = title,
    titleSmall = title,
    bodyLarge = body,
    bodyMedium = body,
    bodySmall = sub,
    labelLarge = button,
    labelMedium = mini,
    labelSmall = mini,
)
