/*
 * Lays out a full-width section header row, with the title in secondary sub text at the left and
 * an optional composable slot pushed to the right edge by space-between arrangement.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * 섹션 헤더 — sub 타이포, textSecondary, 오른쪽에 선택적 trailing 슬롯
 */
@Composable
fun GSectionHeader(
  title: String,
  modifier: Modifier = Modifier,
  trailing: @Composable (() -> Unit)? = null,
  // 호출하는 쪽의 다른 이름: action = trailing
  action: @Composable (() -> Unit)? = trailing,
) {
  // Because action defaults to trailing, passing only trailing still fills the slot, but when both
  // are passed, action wins and trailing is ignored.
  val trailing = action
  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s2),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = title,
      style = GatherTheme.typography.sub,
      color = GatherTheme.colors.textSecondary,
    )
    // With a null slot nothing is emitted here, so the title stands alone in the row.
    trailing?.invoke()
  }
}

@Preview
@Composable
private fun GSectionHeaderPreview() = GatherTheme {
  GSectionHeader("알림")
}
