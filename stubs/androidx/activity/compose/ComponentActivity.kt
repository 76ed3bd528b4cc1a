// Stand-in for androidx.activity.compose.setContent (androidx.activity-compose, Google's Maven only).
// Android would attach a ComposeView to the Activity's window; here the content is kept on the
// Activity (ComponentActivity.content) with the Activity as LocalContext, LocalLifecycleOwner and
// back-event owner, and the host (a desktop window, or a test's compose rule) composes it.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalLifecycleOwner provides activity,
            LocalNavigationEventDispatcherOwner provides activity,
            content = content,
        )
    }
}
