/*
 * Renders a single-line status label in a pill whose fill, text and outline colors are picked from
 * the theme colors by the given GStatusTone.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * 상태 필 — `statusPill(height 18, padding 1/8, radius full)`, mini 텍스트 한 줄.
 * 톤별로 container + content + border 3색을 쓴다.
 */
@Composable
fun GStatusPill(
  text: String = "",
  modifier: Modifier = Modifier,
  tone: GStatusTone = GStatusTone.Neutral,
  // 호출하는 쪽의 다른 이름: label = text
  label: String = text,
) {
  // label defaults to text, so either name works; if both are passed, label wins, and with neither
  // the pill shows empty text.
  val text = label
  val colors = GatherTheme.colors
  // The triple destructures as container fill, text color and border color; for example, Success
  // gives the soft success fill, success text and success line.
  val (container, content, border) =
    when (tone) {
      GStatusTone.Neutral -> Triple(colors.surfaceMuted, colors.textSecondary, colors.borderDefault)
      GStatusTone.Brand -> Triple(colors.brandSoft, colors.brandInk, colors.brandLine)
      GStatusTone.Success -> Triple(colors.statusSuccessSoft, colors.statusSuccess, colors.statusSuccessLine)
      GStatusTone.Warn -> Triple(colors.statusWarnSoft, colors.statusWarn, colors.statusWarnLine)
      GStatusTone.Danger -> Triple(colors.statusDangerSoft, colors.statusDanger, colors.statusDangerLine)
    }
  // Clip comes before background so the fill follows the pill shape, and the border reuses that
  // shape; padding comes last so it sits inside the outline, and heightIn makes 18dp only a
  // minimum.
  Box(
    modifier =
      modifier
        .heightIn(min = 18.dp)
        .clip(GatherTheme.shapes.pill)
        .background(container)
        .border(GatherDimens.border, border, GatherTheme.shapes.pill)
        .padding(horizontal = 8.dp, vertical = 1.dp),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = text,
      color = content,
      maxLines = 1,
      style = GatherTheme.typography.mini,
    )
  }
}

@Preview
@Composable
private fun GStatusPillPreview() = GatherTheme {
  GStatusPill(text = "recording")
}
