package dev.gather.android.debug

import android.content.Intent
import dev.gather.android.AppEnvironment
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import dev.gather.android.session.StartupState
import dev.gather.device.DeviceKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 29, fixture launches: the FIXTURE extras reach the session, which lands on the tabs offline with the fixture data. */
@RunWith(RobolectricTestRunner::class)
class FixtureLaunchTest {
    @Before
    fun installKeyStore() = DeviceKeyStore.install()

    @Test
    fun fixtureLaunchLandsOnTabsWithFixtureData() = runBlocking {
        val intent = Intent()
            .putExtra(DebugLaunchConfig.EXTRA_FIXTURE, "1")
            .putExtra(DebugLaunchConfig.EXTRA_FIXTURE_STATE, "forbidden")
            .putExtra(DebugLaunchConfig.EXTRA_FIXTURE_ROUTE, "home/group/fixture-server")
        val environment = AppEnvironment.from(DebugLaunchConfig.from(intent))
        assertEquals("home/group/fixture-server", environment.fixtureRoute)
        val session = AppSession(RuntimeEnvironment.getApplication(), environment)
        session.start()

        assertEquals(StartupState.Tabs, session.startupState)
        val server = session.currentServer!!
        assertEquals(FixtureData.server, server)
        assertEquals("测试用户", session.profile?.displayName)
        assertEquals(FixtureData.activities, session.listActivities(server))
        // The "forbidden" state: the group's invite is refused as the server would refuse it.
        try {
            session.createInviteDetails(server)
            fail("forbidden fixture handed out an invite")
        } catch (error: RpcError) {
            assertEquals(403, error.status)
        }
        session.close()
    }
}
