package dev.gather.android.debug

import androidx.compose.runtime.Composable

internal object DesignSystemGalleryLambda20 {
  @Composable
  public operator fun invoke() {
    // Renders only the cell section and holds no state of its own.
    CellSection()
  }
}
