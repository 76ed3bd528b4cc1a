// Stand-in for Compose UI's Android-only AndroidView (androidx.compose.ui.viewinterop; the desktop
// artifacts have no Android view system). A plain stand-in: the view is made once by the factory
// with the composition's Context and updated, but nothing of it is drawn: an empty box of the
// modifier's size stands in its place.
package androidx.compose.ui.viewinterop

import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(
    factory: (android.content.Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember(context) { factory(context) }
    SideEffect { update(view) }
    Box(modifier)
}
