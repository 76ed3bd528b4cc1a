// Stand-in for androidx.activity.compose.BackHandler (androidx.activity-compose, Google's Maven only).
// Registers on the composition's back-event dispatcher (the ComponentActivity's, see setContent), as
// navigation's NavHost does, so ComponentActivity.onBackPressed reaches the innermost enabled handler.
package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = enabled,
        onBackCompleted = onBack,
    )
}
