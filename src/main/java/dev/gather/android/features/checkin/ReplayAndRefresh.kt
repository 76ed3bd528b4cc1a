package dev.gather.android.features.checkin

private suspend fun CheckinCoordinator.replayAndRefresh() {
            // Replay finishes before the refresh starts. Swapping the two calls would refresh
            // before the queued entries are replayed.
            replayOutbox()
            refresh()
        }
