// Stand-in for the Android-only form of Compose UI's DialogProperties (androidx.compose.ui.window on
// Android has decorFitsSystemWindows; the desktop artifacts lack it). A dialog that does not fit the
// system windows draws edge to edge: on desktop, without the platform insets.
@file:JvmName("AndroidDialogProperties")

package androidx.compose.ui.window

fun DialogProperties(usePlatformDefaultWidth: Boolean, decorFitsSystemWindows: Boolean): DialogProperties =
    DialogProperties(usePlatformDefaultWidth = usePlatformDefaultWidth, usePlatformInsets = decorFitsSystemWindows)
