package dev.gather.android.features.checkin

import androidx.compose.runtime.DisposableEffectResult

/**
 * Closes the coordinator when the effect leaves composition or its keys change.
 */
internal class CoordinatorDisposable(private val coordinator: CheckinCoordinator) : DisposableEffectResult {
    override fun dispose() {
        coordinator.close()
    }
}
