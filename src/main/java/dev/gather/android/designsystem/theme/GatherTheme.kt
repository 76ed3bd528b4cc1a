/*
 * Builds the app theme: invoke creates the color, typography and shape tokens, derives a Material3
 * color scheme from the colors, publishes the tokens through static CompositionLocals and then
 * wraps the content in MaterialTheme. The GatherTheme getters only read those locals. So colors,
 * typography and shapes throw when read outside a GatherTheme block, while isDark falls back to
 * false. Typography reaches Material through toMaterialTypography, which reuses the eight token
 * styles across Material's fifteen slots.
 */
@file:JvmName("GatherThemeKt")

package dev.gather.android.designsystem.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Gather 主题入口：把自有 token（颜色 / 字体 / 圆角）分别放入
 * CompositionLocal，再把由颜色派生的 Material3 ColorScheme 交给
 * Material3 `MaterialTheme`。
 */
object GatherTheme {

    val colors: GatherColors
        /**
         * Marked ReadOnlyComposable because it only reads a CompositionLocal, so the read adds no
         * restart group; it throws if no enclosing GatherTheme has provided colors.
         */
        @Composable @ReadOnlyComposable get() = LocalGatherColors.current

    val isDark: Boolean
        /**
         * Reports the darkTheme argument passed to invoke, which need not match the system
         * setting; outside a theme it reads false.
         */
        @Composable @ReadOnlyComposable get() = LocalGatherDark.current

    val typography: GatherTypography
        @Composable @ReadOnlyComposable get() = LocalGatherTypography.current

    val shapes: GatherShapes
        @Composable @ReadOnlyComposable get() = LocalGatherShapes.current

    /** 间距 token 即 [GatherDimens]（`GatherTheme.spacing.s5`）。 */
    val spacing: GatherDimens
        get() = GatherDimens

    /**
     * The operator lets callers write GatherTheme { }; darkTheme defaults to the system setting,
     * but a caller can force either mode.
     */
    @Composable
    operator fun invoke(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
        val colors = gatherColors()
        val typography = gatherTypography()
        val shapes = gatherShapes()

        // Both branches pass the same token mapping, so the chosen builder only changes the
        // defaults for slots not listed here, such as tertiary.
        val material = if (darkTheme) {
            darkColorScheme(
                primary = colors.brandPrimary,
                onPrimary = colors.brandOnPrimary,
                primaryContainer = colors.brandSoft,
                onPrimaryContainer = colors.brandInk,
                secondary = colors.brandInk,
                onSecondary = colors.brandOnPrimary,
                background = colors.canvas,
                onBackground = colors.textPrimary,
                surface = colors.surface,
                onSurface = colors.textPrimary,
                surfaceVariant = colors.surfaceMuted,
                onSurfaceVariant = colors.textSecondary,
                outline = colors.borderDefault,
                outlineVariant = colors.borderStrong,
                error = colors.statusDanger,
                onError = colors.brandOnPrimary,
                errorContainer = colors.statusDangerSoft,
                onErrorContainer = colors.statusDanger,
                scrim = colors.overlayScrim,
            )
        } else {
            lightColorScheme(
                primary = colors.brandPrimary,
                onPrimary = colors.brandOnPrimary,
                primaryContainer = colors.brandSoft,
                onPrimaryContainer = colors.brandInk,
                secondary = colors.brandInk,
                onSecondary = colors.brandOnPrimary,
                background = colors.canvas,
                onBackground = colors.textPrimary,
                surface = colors.surface,
                onSurface = colors.textPrimary,
                surfaceVariant = colors.surfaceMuted,
                onSurfaceVariant = colors.textSecondary,
                outline = colors.borderDefault,
                outlineVariant = colors.borderStrong,
                error = colors.statusDanger,
                onError = colors.brandOnPrimary,
                errorContainer = colors.statusDangerSoft,
                onErrorContainer = colors.statusDanger,
                scrim = colors.overlayScrim,
            )
        }

        // The Gather locals are provided outside MaterialTheme so content can read both
        // GatherTheme and MaterialTheme values; because they are static locals, a new value
        // recomposes the whole content rather than only the readers.
        CompositionLocalProvider(
            LocalGatherColors provides colors,
            LocalGatherDark provides darkTheme,
            LocalGatherTypography provides typography,
            LocalGatherShapes provides shapes,
        ) {
            MaterialTheme(
                colorScheme = material,
                typography = typography.toMaterialTypography(),
                shapes = shapes.toMaterialShapes(),
                content = content,
            )
        }
    }
}

/*
 * CompositionLocal 出口：token 通过 GatherTheme.x 取用。
 */
internal val LocalGatherColors = staticCompositionLocalOf<GatherColors> {
    // The factory runs only when a read finds no provider, so a missing theme becomes an immediate
    // error instead of silent default values.
    error("GatherTheme.colors 必须在 GatherTheme { } 内使用")
}
/**
 * Unlike the other locals, this one has a harmless default, so isDark can be read outside the
 * theme.
 */
internal val LocalGatherDark = staticCompositionLocalOf { false }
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
