package dev.gather.android.features.friends

import androidx.compose.runtime.DisposableEffectResult

import dev.gather.android.features.connection.ConnectionCoordinator

/** Stops the coordinator when the effect leaves the composition. */
class CoordinatorStopHandle(private val coordinator: ConnectionCoordinator) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves the composition or its keys change.
     */
    override fun dispose() { coordinator.stop() }
}
