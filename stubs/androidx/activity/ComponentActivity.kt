// Stand-in for androidx.activity.ComponentActivity (androidx.activity is served only on Google's Maven).
// An android.app.Activity that is a LifecycleOwner driven by its own callbacks, keeps the composition
// given to setContent for the host to show, owns the back-event dispatcher that BackHandler and
// navigation's NavHost register on (a back press goes to the innermost enabled handler, else the
// Activity finishes), and hands activity results to the launchers of rememberLauncherForActivityResult.
package androidx.activity

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.navigationevent.DirectNavigationEventInput
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

open class ComponentActivity : Activity(), LifecycleOwner, NavigationEventDispatcherOwner {
    // Unsafe: the callbacks run on Robolectric's main thread, observers are added from the composition.
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    // A back press that no enabled handler takes falls back to the Activity's own (finish).
    override val navigationEventDispatcher = NavigationEventDispatcher { super.onBackPressed() }
    private val backInput = DirectNavigationEventInput().also { navigationEventDispatcher.addInput(it) }

    /** The content set by setContent (Activity as LocalContext); the host or a test composes it. */
    var content: (@Composable () -> Unit)? by mutableStateOf(null)
        internal set

    private val resultCallbacks = ConcurrentHashMap<Int, (Int, Intent?) -> Unit>()
    private val nextRequestCode = AtomicInteger(1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    @Deprecated("Android deprecates it for OnBackPressedDispatcher; the host calls it for a back press.")
    override fun onBackPressed() {
        backInput.backCompleted()
    }

    internal fun registerForResult(callback: (Int, Intent?) -> Unit): Int =
        nextRequestCode.getAndIncrement().also { resultCallbacks[it] = callback }

    internal fun unregisterForResult(requestCode: Int) {
        resultCallbacks.remove(requestCode)
    }

    @Deprecated("Android deprecates it for the Activity Result API, which delivers through it here.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks[requestCode]?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val data = Intent()
            .putExtra(EXTRA_PERMISSIONS, permissions)
            .putExtra(EXTRA_PERMISSION_GRANT_RESULTS, grantResults)
        resultCallbacks[requestCode]?.invoke(RESULT_OK, data)
            ?: super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    internal companion object {
        const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
        const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
        const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
    }
}

/** The ComponentActivity behind a composition's LocalContext, as androidx.activity finds its owners. */
internal fun Context.findComponentActivity(): ComponentActivity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is ComponentActivity) return context
        context = context.baseContext
    }
    return null
}
