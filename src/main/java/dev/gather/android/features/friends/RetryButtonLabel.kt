package dev.gather.android.features.friends

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * Returned as a RowScope lambda so it can be passed straight into a button's content slot.
 */
internal fun retryButtonLabel(colors: GatherColors): @Composable RowScope.() -> Unit = {
    Text("立即重试", color = colors.brandInk, style = GatherTheme.typography.mini)
}
