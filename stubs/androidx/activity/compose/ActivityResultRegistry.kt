// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult and
// ManagedActivityResultLauncher (androidx.activity-compose, Google's Maven only).
// launch() starts the contract's Intent for a result on the composition's ComponentActivity
// (permission requests through Activity.requestPermissions, as androidx.activity does), and the
// Activity hands the result back (onActivityResult / onRequestPermissionsResult) to be parsed by the
// contract and given to the callback. Under Robolectric: shadowOf(activity).receiveResult(...).
package androidx.activity.compose

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.findComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val requestCode: Int,
    private val currentContract: State<ActivityResultContract<I, O>>,
    private val onResult: (O) -> Unit,
) : ActivityResultLauncher<I>() {
    override fun launch(input: I) {
        val contract = currentContract.value
        contract.getSynchronousResult(activity, input)?.let { return onResult(it.value) }
        val intent = contract.createIntent(activity, input)
        if (intent.action == ComponentActivity.ACTION_REQUEST_PERMISSIONS) {
            activity.requestPermissions(intent.getStringArrayExtra(ComponentActivity.EXTRA_PERMISSIONS)!!, requestCode)
        } else {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, requestCode)
        }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current.findComponentActivity()
        ?: error("No ActivityResultRegistryOwner was provided: LocalContext is not a ComponentActivity")
    val currentOnResult by rememberUpdatedState(onResult)
    val currentContract = rememberUpdatedState(contract)
    val requestCode = remember(activity) {
        activity.registerForResult { resultCode: Int, data: Intent? ->
            currentOnResult(currentContract.value.parseResult(resultCode, data))
        }
    }
    DisposableEffect(activity, requestCode) {
        onDispose { activity.unregisterForResult(requestCode) }
    }
    return remember(activity, requestCode) {
        ManagedActivityResultLauncher(activity, requestCode, currentContract) { currentOnResult(it) }
    }
}
