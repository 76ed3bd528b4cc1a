package dev.gather.android.debug

import androidx.compose.runtime.Composable

internal object DesignSystemGalleryLambda1 {
  @Composable
  public operator fun invoke() {
    // Renders only the color section and holds no state of its own.
    ColorSection()
  }
}
