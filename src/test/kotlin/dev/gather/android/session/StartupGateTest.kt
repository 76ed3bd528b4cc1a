package dev.gather.android.session

import android.content.Intent
import dev.gather.android.AppEnvironment
import dev.gather.android.debug.DebugLaunchConfig
import dev.gather.device.DeviceKeyStore
import dev.gather.stubserver.StubServer
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1, the start-up gate: loading → welcome without an identity, tabs with a saved one, error with retry. */
@RunWith(RobolectricTestRunner::class)
class StartupGateTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun installKeyStore() = DeviceKeyStore.install()

    /** The environment as MainActivity's launch builds it, with the registry URL extra. */
    private fun launchEnvironment(registryUrl: String) = AppEnvironment.from(
        DebugLaunchConfig.from(Intent().putExtra(DebugLaunchConfig.EXTRA_REGISTRY_URL, registryUrl)),
    )

    @Test
    fun welcomeWithoutIdentityThenTabsWithTheSavedOne() = runBlocking {
        val server = StubServer.start()
        try {
            val first = AppSession(context, launchEnvironment(server.baseUrl))
            assertEquals(StartupState.Bootstrapping, first.startupState)
            first.start()
            assertEquals(StartupState.NeedsIdentity, first.startupState)
            first.createIdentity()
            first.markIdentityBackedUp()
            assertEquals(StartupState.NeedsProfile, first.startupState)
            first.registerProfile("gate_tester", "门卫", "", null)
            first.close()

            // A new process: the identity comes back from the keystore and the profile from the registry.
            val second = AppSession(context, launchEnvironment(server.baseUrl))
            second.start()
            assertEquals(StartupState.Tabs, second.startupState)
            assertEquals(first.identity?.publicKeyHex(), second.identity?.publicKeyHex())
            assertEquals("门卫", second.profile?.nickname)
            second.close()
        } finally {
            server.stop()
        }
    }

    @Test
    fun unreachableRegistryShowsTheErrorAndRetryGetsThrough() = runBlocking {
        val port = ServerSocket(0).use { it.localPort }
        val session = AppSession(context, launchEnvironment("http://127.0.0.1:$port"))
        session.createIdentity()
        session.markIdentityBackedUp()
        session.start()
        assertTrue(session.startupState is StartupState.Error)

        val server = StubServer.start(port = port)
        try {
            session.start()
            // The registry has no profile for this key yet: registration is next.
            assertEquals(StartupState.NeedsProfile, session.startupState)
        } finally {
            session.close()
            server.stop()
        }
    }
}
