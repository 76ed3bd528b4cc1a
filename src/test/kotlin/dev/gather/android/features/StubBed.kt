package dev.gather.android.features

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import dev.gather.android.AppEnvironment
import dev.gather.android.MainActivity
import dev.gather.android.debug.DebugLaunchConfig
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.session.AppSession
import dev.gather.device.DeviceKeyStore
import dev.gather.stubserver.StubServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The stub server in-process and the app's sessions against it, as MainActivity's launch builds them
 * (REGISTRY_URL extra); Dispatchers.Main is a test dispatcher while a test runs.
 */
class StubBed : ExternalResource() {
    lateinit var server: StubServer
    private val sessions = mutableListOf<AppSession>()

    override fun before() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        DeviceKeyStore.install()
        server = StubServer.start()
    }

    override fun after() {
        sessions.forEach { it.close() }
        server.stop()
        Dispatchers.resetMain()
    }

    fun session(): AppSession = AppSession(
        RuntimeEnvironment.getApplication(),
        AppEnvironment.from(DebugLaunchConfig.from(Intent().putExtra(DebugLaunchConfig.EXTRA_REGISTRY_URL, server.baseUrl))),
    ).also { sessions += it }

    /** A started session with a backed-up identity and a registered profile. */
    suspend fun registered(username: String, email: String = ""): AppSession = session().apply {
        start()
        createIdentity()
        markIdentityBackedUp()
        registerProfile(username, username, email, null)
    }

    /** A registered member of the stub "hiking" group, joined by its welcome invite. */
    fun member(username: String): AppSession = runBlocking {
        registered(username).also { it.joinServer(inviteLink("hiking", "hiking-welcome")) }
    }

    fun inviteLink(serverId: String, inviteId: String) =
        "gather://join?server=$serverId&invite=$inviteId&endpoint=${server.endpoint(serverId)}"

    /** The admin console, an outside actor: GET when [body] is null, else POST. */
    fun admin(path: String, body: String? = null): String {
        val request = Request.Builder().url("${server.baseUrl}/admin/$path")
        if (body != null) request.post(body.toRequestBody())
        return OkHttpClient().newCall(request.build()).execute().use { it.body!!.string() }
    }

    /** Runs [action] and returns the last e-mail code the stub server printed meanwhile ("[mail]" lines). */
    fun mailedCode(action: () -> Unit): String {
        val original = System.out
        val captured = ByteArrayOutputStream()
        System.setOut(PrintStream(captured, true, "UTF-8"))
        try {
            action()
        } finally {
            System.setOut(original)
        }
        return Regex("验证码：(\\d{6})").findAll(captured.toString("UTF-8")).last().groupValues[1]
    }
}

/** Whether a node's text contains [text]. */
fun ComposeContentTestRule.has(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Whether a node carries [tag]. */
fun ComposeContentTestRule.hasTag(tag: String) = onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

/**
 * Shows [content] as MainActivity's setContent does (the app's theme, the activity as Context and
 * lifecycle owner), on a MainActivity that Robolectric started; returns the activity (back presses,
 * activity results).
 */
fun ComposeContentTestRule.setAppContent(content: @Composable () -> Unit): MainActivity {
    // Resumed but not made visible: with no view root attached, window changes (FLAG_SECURE) made
    // from the composition's thread are allowed.
    val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
    activity.setContent { GatherTheme(content = content) }
    setContent { activity.content!!() }
    return activity
}
