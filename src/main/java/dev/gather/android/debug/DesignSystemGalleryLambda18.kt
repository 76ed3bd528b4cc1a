package dev.gather.android.debug

import androidx.compose.runtime.Composable

internal object DesignSystemGalleryLambda18 {
  @Composable
  public operator fun invoke() {
    // Renders only the input section and holds no state of its own.
    InputSection()
  }
}
