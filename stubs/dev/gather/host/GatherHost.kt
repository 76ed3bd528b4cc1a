// Stand-in for the phone's OS: the host launcher. Robolectric plays Android and builds MainActivity
// from an Intent made from the command line; the composition that setContent kept is shown in a
// Compose desktop window (composition, input and Dispatchers.Main on the window's event thread).
// It does the OS's part and no more.
package dev.gather.host

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.unit.dp
import org.robolectric.RuntimeEnvironment
import dev.gather.android.MainActivity
import dev.gather.device.DeviceKeyStore
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Usage: GatherHost [NAME=value ...] [gather://link]
 * NAME is a launch extra of DebugLaunchConfig without its prefix: REGISTRY_URL, DEBUG_SCREEN,
 * INITIAL_TAB, FIXTURE, FIXTURE_IDENTITY, FIXTURE_ROUTE, FIXTURE_STATE, RESET_LOCAL.
 */
fun main(args: Array<String>) {
    System.setProperty("gather.host.args", args.joinToString("\u0000"))
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(GatherHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Builds the launch Intent from the host's arguments, as the launcher or a link would. */
fun launchIntent(args: List<String>): Intent {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    for (arg in args) {
        val eq = arg.indexOf('=')
        if (arg.contains("://") && (eq < 0 || arg.indexOf("://") < eq)) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(arg)
        } else if (eq > 0) {
            intent.putExtra("dev.gather.android.extra." + arg.substring(0, eq), arg.substring(eq + 1))
        }
    }
    return intent
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GatherHost {
    @Test
    fun run() {
        DeviceKeyStore.install()
        val args = System.getProperty("gather.host.args").orEmpty().split("\u0000").filter { it.isNotEmpty() }
        // Resumed, but with no view root attached: the window's flags (FLAG_SECURE) may then be set
        // from the window's thread, where the composition runs.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent(args))
            .create().start().postCreate(null).resume().get()
        val content = checkNotNull(activity.content) { "MainActivity set no content" }
        // Robolectric runs headless; the window needs the display.
        System.setProperty("java.awt.headless", "false")
        var open = true
        thread(name = "gather-window") {
            application(exitProcessOnExit = false) {
                Window(
                    onCloseRequest = ::exitApplication,
                    title = "Gather",
                    state = rememberWindowState(width = 412.dp, height = 892.dp),
                ) { content() }
            }
            open = false
        }
        // The test thread is Android's main thread: keep its looper running while the window is open.
        while (open) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(16)
        }
    }
}
