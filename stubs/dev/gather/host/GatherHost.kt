// Stand-in for the phone's OS: the host launcher. Robolectric plays Android and builds MainActivity
// from an Intent made from the command line; the composition that setContent kept is shown in a
// Compose desktop window (composition, input and Dispatchers.Main on the window's event thread).
// Like a phone, it keeps the app's data and keystore in a folder from one launch to the next, and
// draws with Android's graphics for real (Robolectric's native graphics).
// It does the OS's part and no more.
package dev.gather.host

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.net.URLConnection
import java.nio.file.Files
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Usage: GatherHost [--phone=DIR] [NAME=value ...] [gather://link]
 * DIR is the phone's folder (the app's data and the keystore's keys), ~/.gather-phone unless given.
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

private const val PHONE_ARG = "--phone="

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GatherHost {
    @Test
    fun run() {
        val allArgs = System.getProperty("gather.host.args").orEmpty().split("\u0000").filter { it.isNotEmpty() }
        val phone = (allArgs.lastOrNull { it.startsWith(PHONE_ARG) }?.let { File(it.removePrefix(PHONE_ARG)) }
            ?: File(System.getProperty("user.home"), ".gather-phone")).absoluteFile
        DeviceKeyStore.install(File(phone, "keystore.properties"))
        // The app's data directory is the phone's: Robolectric's fresh one gives way to a link to it.
        val phoneData = File(phone, "data").apply { mkdirs() }
        val dataDir = RuntimeEnvironment.getApplication().dataDir
        dataDir.deleteRecursively()
        Files.createSymbolicLink(dataDir.toPath(), phoneData.toPath())
        // The user has allowed what the app asks for (there is no permission dialog here).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupContentProvider(PickedMedia::class.java, PickedMedia.AUTHORITY)
        val args = allArgs.filterNot { it.startsWith(PHONE_ARG) }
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
                    // Escape is the phone's back button.
                    onPreviewKeyEvent = { event ->
                        (event.key == Key.Escape && event.type == KeyEventType.KeyUp).also { if (it) activity.onBackPressed() }
                    },
                ) { content() }
            }
            open = false
        }
        // The test thread is Android's main thread: keep its looper running while the window is open.
        while (open) {
            ShadowLooper.idleMainLooper()
            pickMedia(activity)
            Thread.sleep(16)
        }
    }
}

/** The system photo picker: a file dialog answers the Activity's ACTION_PICK_IMAGES request. */
private fun pickMedia(activity: Activity) {
    val request = shadowOf(activity).nextStartedActivityForResult ?: return
    if (request.intent.action != MediaStore.ACTION_PICK_IMAGES) return
    val dialog = FileDialog(null as Frame?, "选择照片或视频", FileDialog.LOAD)
    dialog.isMultipleMode = request.intent.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX)
    dialog.isVisible = true
    val uris = dialog.files.map { file ->
        PickedMedia.uriOf(file).also { shadowOf(activity.application.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }
    }
    val result = Intent()
    if (uris.isNotEmpty()) {
        result.data = uris.first()
        result.clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    }
    shadowOf(activity).receiveResult(request.intent, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
}

/** The picker's provider: picked files by path, with their type and display name (their bytes are registered with the resolver). */
class PickedMedia : ContentProvider() {
    companion object {
        const val AUTHORITY = "dev.gather.host.picked"
        fun uriOf(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
    }

    private fun file(uri: Uri) = File(uri.path!!)

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(file(uri).name)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
