package dev.gather.android.debug

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import dev.gather.android.designsystem.components.GRichText

// Content of the sample GCard rendering rich text.
internal object DesignSystemGalleryLambda13 {
  @Composable
  public operator fun ColumnScope.invoke() {
    // One sample string covers a heading, bold text, a bullet list, a quote and inline code, with
    // blank lines between blocks.
    GRichText("## 活动说明\n**集合地点**：北门地铁站 A 口。\n\n- 带 1L 水\n- 穿防滑鞋\n\n> 雨天顺延，请留意讨论区。\n\n`08:30` 准时出发。")
  }
}
