package dev.gather.android.features.discussion

/**
 * Adds no handling: any exception from sendText reaches the caller unchanged.
 */
private suspend fun sendDiscussionText(coordinator: DiscussionCoordinator, text: String) {
  coordinator.sendText(text)
}
