package dev.gather.android.features.checkin

/**
 * Calls refresh with its default arguments. This differs from refreshForced, which passes force =
 * true.
 */
private suspend fun CheckinCoordinator.refreshOnObserve() {
        refresh()
    }
