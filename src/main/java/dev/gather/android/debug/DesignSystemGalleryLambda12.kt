package dev.gather.android.debug

import androidx.compose.runtime.Composable

internal object DesignSystemGalleryLambda12 {
  @Composable
  public operator fun invoke() {
    // Renders only the type section and holds no state of its own.
    TypeSection()
  }
}
