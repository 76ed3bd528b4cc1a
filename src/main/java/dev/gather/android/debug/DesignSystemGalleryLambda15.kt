package dev.gather.android.debug

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import dev.gather.android.designsystem.theme.GatherTheme

// Content of the sample GBottomSheet.
internal object DesignSystemGalleryLambda15 {
  @Composable
  public operator fun ColumnScope.invoke() {
    // The style and color are read from GatherTheme during composition, so theme changes apply
    // here without edits.
    val body: TextStyle = GatherTheme.typography.body
    Text("常驻可收起面板；非 modal，无 scrim。", color = GatherTheme.colors.textSecondary, style = body)
  }
}
