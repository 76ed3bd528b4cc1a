package dev.gather.android.features.discussion

/**
 * Same as resetGroupFromEffect; both only delegate to coordinator.resetGroup.
 */
private suspend fun resetGroupFromMenu(coordinator: DiscussionCoordinator) {
  coordinator.resetGroup()
}
