package dev.gather.android.debug

import androidx.compose.runtime.Composable

internal object DesignSystemGalleryLambda21 {
  @Composable
  public operator fun invoke() {
    // Renders only the status section and holds no state of its own.
    StatusSection()
  }
}
