/*
 * Starts MainActivity under Robolectric from a launch Intent that carries the stub server's
 * registry URL and, optionally, a deep link. It then waits for a semantic test tag to tell which
 * screen is showing. StubBed (rule order 0) sets the main dispatcher and starts the server before
 * the compose rule (order 1) exists. Each test that needs an identity first registers it through a
 * session and closes that session before launching, so the launch finds a saved identity.
 */
package dev.gather.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import dev.gather.android.debug.DebugLaunchConfig
import dev.gather.android.features.StubBed
import dev.gather.core.checkinBucket
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start (MainActivity from its launch Intent), the four tabs and the deep links. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Order 0 makes StubBed the outer rule, so its before() runs ahead of the compose rule and its
     * after() runs last.
     */
    @get:Rule(order = 0)
    val bed = StubBed()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /** Starts MainActivity as Android would, from an Intent with the registry extra and an optional link. */
    private fun launch(link: String? = null) {
        // The registry URL extra points the activity at the in-process stub server.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(DebugLaunchConfig.EXTRA_REGISTRY_URL, bed.server.baseUrl)
        // A link makes the Intent an ACTION_VIEW with the link as its data, the shape a tapped
        // deep link arrives in; with null it stays a plain launch.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        // Driving create, start and resume lets onCreate set the activity's content; that lambda
        // is then shown in the test's compose rule, and the !! fails the test if none was set.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().start().resume().get()
        compose.setContent { activity.content!!() }
    }

    /**
     * Polls for up to 30 seconds until some node carries the tag; a timeout fails the test.
     */
    private fun waitForTag(tag: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun withoutIdentityTheWelcomeScreenShows() {
        launch()
        waitForTag("gather.screen.identity")
    }

    @Test
    fun savedIdentityLandsOnTheTabs() {
        runBlocking { bed.registered("starter").close() }
        launch()
        waitForTag("gather.screen.home")
        // Clicks each tab and waits for its screen; home comes last, so the test also checks a
        // return to the first tab.
        for ((tab, screen) in listOf("activities" to "activities", "friends" to "friends", "mine" to "mine", "home" to "home")) {
            compose.onNodeWithTag("gather.tab.$tab").performClick()
            waitForTag("gather.screen.$screen")
        }
    }

    @Test
    fun inviteLinkOpensTheJoinScreen() {
        runBlocking { bed.registered("invitee").close() }
        launch(bed.inviteLink("hiking", "hiking-welcome"))
        waitForTag("join.preview")
    }

    @Test
    fun checkInLinkOpensTheScannerWhenItsBucketHasPassed() {
        runBlocking { bed.registered("late").close() }
        // Two buckets below the current one, e.g. a current bucket of 1000 puts 998 in the link,
        // so the code has expired and the route must fall back to the scanner.
        val stale = checkinBucket(System.currentTimeMillis() / 1000) - 2u
        launch("gather://checkin?activity=act-hiking-1&code=ABC123&bucket=$stale")
        waitForTag("gather.screen.scan")
    }

    @Test
    fun checkInLinkOfTheCurrentBucketOpensCheckIn() {
        // Joining the hiking group by its welcome invite makes this user a member before launch,
        // so a current-bucket link opens check-in itself.
        runBlocking { bed.registered("member").also { it.joinServer(bed.inviteLink("hiking", "hiking-welcome")) }.close() }
        val now = checkinBucket(System.currentTimeMillis() / 1000)
        launch("gather://checkin?activity=act-hiking-1&code=ABC123&bucket=$now")
        waitForTag("gather.screen.checkin")
    }
}
