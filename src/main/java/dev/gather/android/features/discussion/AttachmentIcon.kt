package dev.gather.android.features.discussion

import androidx.compose.runtime.Composable

import dev.gather.android.R
import dev.gather.android.designsystem.components.GIcon
import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.designsystem.theme.GatherDimens

private class AttachmentIcon(
  private val colors: GatherColors,
) {
  @Composable
  operator fun invoke() {
    // The content description is what accessibility services read for this icon.
    GIcon(
      resId = R.drawable.ic_content_plus,
      contentDescription = "添加附件",
      size = GatherDimens.iconLg,
      tint = colors.textPrimary,
    )
  }
}
