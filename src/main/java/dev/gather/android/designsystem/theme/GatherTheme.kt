package dev.gather.android.designsystem.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Gather 主题入口：把自有 token（颜色 / 字体 / 圆角）分别放入
 * CompositionLocal，再把由颜色派生的 Material3 ColorScheme 交给
 * Material3 `MaterialTheme`。
 */
object GatherTheme {

    /**
     * These getters only work inside GatherTheme { }. Outside it, colors, typography and shapes
     * throw, while isDark falls back to false.
     */
    val colors: GatherColors
        @Composable @ReadOnlyComposable get() = LocalGatherColors.current

    val isDark: Boolean
        @Composable @ReadOnlyComposable get() = LocalGatherDark.current

    val typography: GatherTypography
        @Composable @ReadOnlyComposable get() = LocalGatherTypography.current

    val shapes: GatherShapes
        @Composable @ReadOnlyComposable get() = LocalGatherShapes.current

    @Composable
    operator fun invoke(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
        // gatherColors() is not passed darkTheme, so this call does not hand it the darkTheme
        // argument.
        val colors = gatherColors()
        val typography = gatherTypography()
        val shapes = gatherShapes()

        // Both branches map the same slots from the same colors, so darkTheme only changes the
        // Material defaults for slots not listed here, such as tertiary.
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

        // The Gather locals wrap MaterialTheme so content can read both. isDark gets the darkTheme
        // argument rather than the system setting, so an explicit override reaches it.
        CompositionLocalProvider(
            LocalGatherColors provides colors,
            LocalGatherDark provides darkTheme,
            LocalGatherTypography provides typography,
            LocalGatherShapes provides shapes,
        ) {
            // Material typography and shapes are built from the same tokens provided above, so
            // Material components and GatherTheme readers stay in step.
            MaterialTheme(
                colorScheme = material,
                typography = typography.toMaterialTypography(),
                shapes = shapes.toMaterialShapes(),
                content = content,
            )
        }
    }
}
