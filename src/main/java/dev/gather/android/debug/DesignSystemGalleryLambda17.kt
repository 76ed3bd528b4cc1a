package dev.gather.android.debug

import androidx.compose.runtime.Composable

internal object DesignSystemGalleryLambda17 {
  @Composable
  public operator fun invoke() {
    // Renders only the button section and holds no state of its own.
    ButtonSection()
  }
}
