package dev.gather.android.debug

import androidx.compose.runtime.Composable

internal object DesignSystemGalleryLambda2 {
  @Composable
  public operator fun invoke() {
    // Renders only the QR section and holds no state of its own.
    QrSection()
  }
}
