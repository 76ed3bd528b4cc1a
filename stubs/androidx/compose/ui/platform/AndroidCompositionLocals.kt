// Stand-in for Compose UI's Android-only composition locals (androidx.compose.ui.platform on
// Android; the desktop artifacts lack them): LocalContext, which setContent provides with the
// Activity, and the older LocalLifecycleOwner name that Android keeps for the lifecycle-compose one.
@file:JvmName("AndroidCompositionLocals")

package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.LifecycleOwner

val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf { error("CompositionLocal LocalContext not present") }

@Deprecated("Moved to androidx.lifecycle.compose.LocalLifecycleOwner")
val LocalLifecycleOwner: ProvidableCompositionLocal<LifecycleOwner>
    get() = androidx.lifecycle.compose.LocalLifecycleOwner
