package dev.gather.android.debug

import androidx.compose.runtime.Composable

internal object DesignSystemGalleryLambda16 {
  @Composable
  public operator fun invoke() {
    // Renders the whole gallery screen, which takes no arguments from here.
    DesignSystemGalleryScreen()
  }
}
