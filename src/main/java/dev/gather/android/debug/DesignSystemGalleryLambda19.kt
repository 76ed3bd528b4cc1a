package dev.gather.android.debug

import androidx.compose.runtime.Composable

internal object DesignSystemGalleryLambda19 {
  @Composable
  public operator fun invoke() {
    // Renders only the avatar section and holds no state of its own.
    AvatarSection()
  }
}
