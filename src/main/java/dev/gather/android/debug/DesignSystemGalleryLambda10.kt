package dev.gather.android.debug

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import dev.gather.android.designsystem.theme.GatherTheme

// Content of the sample GCard.
internal object DesignSystemGalleryLambda10 {
  @Composable
  public operator fun ColumnScope.invoke() {
    Text("卡片标题", style = GatherTheme.typography.title)
    // The body style is read from GatherTheme during composition, so it follows the active theme.
    val body: TextStyle = GatherTheme.typography.body
    Text("卡片正文使用统一表面、圆角与阴影令牌；深色模式改用边框。", color = GatherTheme.colors.textSecondary, style = body)
  }
}
