package dev.gather.android.features.checkin

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes the observer on dispose, so lifecycle events stop reaching it.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
