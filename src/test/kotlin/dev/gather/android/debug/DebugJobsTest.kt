/*
 * Launches MainActivity with debug extras only and checks what the probe screen and a fixture
 * launch render. The launch helper copies each key/value pair into the Intent, then drives the
 * activity to resumed and shows its content.
 */
package dev.gather.android.debug

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import dev.gather.android.MainActivity
import dev.gather.android.features.StubBed
import dev.gather.android.features.has
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 27 and 29: MainActivity started with the debug launch extras (probe screen, offline fixtures). */
@RunWith(RobolectricTestRunner::class)
class DebugJobsTest {
    // Dispatchers.Main and the keystore stand-in; the fixture launches never reach its server.
    @get:Rule(order = 0)
    val bed = StubBed()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private fun launch(vararg extras: Pair<String, String>) {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().start().resume().get()
        compose.setContent { activity.content!!() }
    }

    @Test
    fun probeScreenRunsEveryProbeAndTheLocalFoundationPanel() {
        launch(DebugLaunchConfig.EXTRA_DEBUG_SCREEN to "probe")
        // The wait covers only the NativeStore probe; single() then throws unless each of the
        // other probes appears exactly once.
        compose.waitUntil(30_000) { compose.has("[ok] NativeStore") }
        listOf("[ok] MlsGroup", "[ok] 媒体 1 MiB", "[ok] SecureStore foreign trait").forEach { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().single() }
        // No probe may report a failure anywhere on the screen.
        assertFalse(compose.has("[FAIL]"))
        // The keystore self-check gets its own wait, so it may finish after the probes.
        compose.waitUntil(10_000) { compose.has("Keystore self-check: true") }
    }

    @Test
    fun fixtureLaunchOpensItsRouteOfflineInItsState() {
        // Fixture, state and route extras open the group QR route offline in its forbidden state,
        // which must show the message that the current role cannot create an invite code.
        launch(
            DebugLaunchConfig.EXTRA_FIXTURE to "1",
            DebugLaunchConfig.EXTRA_FIXTURE_STATE to "forbidden",
            DebugLaunchConfig.EXTRA_FIXTURE_ROUTE to "home/group-qr/fixture-server",
        )
        compose.waitUntil(10_000) { compose.has("当前角色不能生成邀请码") }
    }
}
