package dev.gather.android.features.discussion

/**
 * Same as resetGroupFromMenu; resetGroup exceptions reach the calling coroutine.
 */
private suspend fun resetGroupFromEffect(coordinator: DiscussionCoordinator) {
  coordinator.resetGroup()
}
