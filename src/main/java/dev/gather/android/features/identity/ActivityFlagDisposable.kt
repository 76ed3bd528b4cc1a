package dev.gather.android.features.identity

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ActivityFlagDisposable(
    private val activity: Activity?,
) : DisposableEffectResult {

    /**
     * Removes FLAG_SECURE on dispose. Does nothing when activity is null.
     */
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
