package dev.gather.android.features.discussion

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

private class DiscussionEmptyItem(
  private val coordinator: DiscussionCoordinator,
  private val isOrganizer: Boolean,
  private val colors: GatherColors,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    // The hint text depends on both coordinator status and isOrganizer.
    val sub = GatherTheme.typography.sub
    // Center alignment only shows because fillMaxWidth gives the text the whole row. Without it,
    // the text shrinks to its own width.
    Text(
      text = emptyHint(coordinator.status, isOrganizer),
      style = sub,
      color = colors.textSecondary,
      textAlign = TextAlign.Center,
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = GatherDimens.s6),
    )
  }
}
