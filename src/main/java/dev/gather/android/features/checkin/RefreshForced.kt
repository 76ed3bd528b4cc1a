package dev.gather.android.features.checkin

/**
 * The same call as refresh, but with force = true.
 */
private suspend fun CheckinCoordinator.refreshForced() = refresh(force = true)
