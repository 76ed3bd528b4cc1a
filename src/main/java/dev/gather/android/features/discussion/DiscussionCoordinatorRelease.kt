package dev.gather.android.features.discussion

import androidx.compose.runtime.DisposableEffectResult

import dev.gather.android.session.AppSession

/**
 * Runs when the DisposableEffect leaves composition or restarts, releasing this coordinator.
 */
private class DiscussionCoordinatorRelease(
  private val session: AppSession,
  private val coordinator: DiscussionCoordinator,
) : DisposableEffectResult {
  override fun dispose() {
    session.releaseDiscussionCoordinator(coordinator)
  }
}
