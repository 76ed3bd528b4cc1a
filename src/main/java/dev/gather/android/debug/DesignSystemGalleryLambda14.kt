package dev.gather.android.debug

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import dev.gather.android.designsystem.theme.GatherTheme

internal object DesignSystemGalleryLambda14 {
  @Composable
  public operator fun invoke() {
    // The title style and primary color come from GatherTheme, so this header tracks the theme.
    val title: TextStyle = GatherTheme.typography.title
    Text("报名 · 12 人", color = GatherTheme.colors.textPrimary, style = title)
  }
}
