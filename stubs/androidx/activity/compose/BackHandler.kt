// Stand-in for androidx.activity.compose.BackHandler (androidx.activity-compose, Google's Maven only).
// While in the composition, registers onBack with the composition's ComponentActivity, whose
// onBackPressed calls the innermost (last registered) enabled handler.
package androidx.activity.compose

import androidx.activity.BackCallback
import androidx.activity.findComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current.findComponentActivity()
        ?: error("No OnBackPressedDispatcherOwner was provided: LocalContext is not a ComponentActivity")
    val callback = remember { BackCallback(enabled, onBack) }
    SideEffect {
        callback.enabled = enabled
        callback.onBack = onBack
    }
    DisposableEffect(activity, callback) {
        activity.backCallbacks += callback
        onDispose { activity.backCallbacks -= callback }
    }
}
