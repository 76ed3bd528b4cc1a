/*
 * Drives the activity list, detail and form screens with sessions that StubBed has registered and
 * joined to the stub hiking group. Each result is checked both on screen and by reading the server
 * back through AppSession. Screens are shown through setAppContent and report navigation through
 * callbacks that the tests capture into local variables. Waits poll for up to ten seconds while
 * screens load. The last test swaps the JVM default time zone and restores it in finally, so later
 * tests see the original zone.
 */
package dev.gather.android.features.activities

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.gather.android.features.StubBed
import dev.gather.android.features.has
import dev.gather.android.features.setAppContent
import dev.gather.android.model.ActivityDto
import dev.gather.android.session.AppSession
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 12-14 through the activity screens and the AppSession they drive, against the stub "hiking" group. */
@RunWith(RobolectricTestRunner::class)
class ActivityJobsTest {
    /**
     * Order 0 starts the dispatcher and server before the compose rule and tears them down after
     * it.
     */
    @get:Rule(order = 0)
    val bed = StubBed()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun activitiesListSortsMyGroupsActivitiesByState() {
        // member() registers the user and joins the hiking group, so the list has that group's
        // activities to show.
        val session = bed.member("lister")
        var opened: Pair<String, String>? = null
        // onOpen receives the server id and activity id; capturing them checks navigation without
        // a real route.
        compose.setAppContent { ActivitiesScreen(session, onOpen = { s, a -> opened = s to a }, onCreate = {}) }
        compose.waitUntil(10_000) { compose.has("香山秋季徒步") }
        compose.onNodeWithText("进行中 / 即将开始").assertExists()
        compose.onNodeWithText("待回顾").assertExists()
        compose.onNodeWithText("妙峰山夜爬").assertExists()
        compose.onNodeWithText("香山秋季徒步").performClick()
        assertEquals("hiking" to "act-hiking-1", opened)
    }

    @Test
    fun memberEnrollsAndCancels() {
        val session = bed.member("enroller")
        val context = session.currentServer!!
        compose.setAppContent { ActivityDetailScreen(session, "hiking", "act-hiking-1", onBack = {}) }
        compose.waitUntil(10_000) { compose.has("去报名") }
        compose.onNodeWithText("去报名").performClick()
        compose.waitUntil(10_000) { compose.has("取消报名") }
        // Reads the enrollment back from the server, so the test does not rely on the button label
        // alone.
        assertTrue(runBlocking { session.enrollments("act-hiking-1", context) }.single().isEnrolled)
        // The count shows one enrolled member against this seeded activity's capacity of 20.
        assertTrue(compose.has("已报 1 / 上限 20"))

        compose.onNodeWithText("取消报名").performClick()
        compose.waitUntil(10_000) { compose.has("去报名") }
        assertTrue(runBlocking { session.enrollments("act-hiking-1", context) }.isEmpty())
    }

    @Test
    fun aWaitlistedMemberLeavesTheWaitlist() {
        val first = bed.member("first")
        val context = first.currentServer!!
        // Capacity 1, starting an hour ahead (3600 s), filled by the creator's own enrollment, so
        // the next member to enroll goes on the waitlist.
        val activity = runBlocking { first.createActivity(context, "小聚", System.currentTimeMillis() / 1000 + 3600, 1, "").also { first.enroll(it.activityId, context) } }
        val session = bed.member("waiting")
        compose.setAppContent { ActivityDetailScreen(session, "hiking", activity.activityId, onBack = {}) }
        compose.waitUntil(10_000) { compose.has("去报名") }
        compose.onNodeWithText("去报名").performClick()
        compose.waitUntil(10_000) { compose.has("退出候补") }
        compose.onNodeWithText("退出候补").performClick()
        compose.waitUntil(10_000) { compose.has("去报名") }
        // Leaving the waitlist leaves only the creator's enrollment, so exactly one remains.
        assertEquals(1, runBlocking { session.enrollments(activity.activityId, context) }.size)
    }

    @Test
    fun organizerConfirmsThenMovesTheActivityOnlyWhereCanTransitionAllows() {
        val organizer = bed.member("organizer")
        val context = organizer.currentServer!!
        // A fresh activity an hour ahead, still published, so the organizer menu offers the
        // published-state actions.
        val activity = runBlocking { organizer.createActivity(context, "夜跑", System.currentTimeMillis() / 1000 + 3600, 0, "") }
        compose.setAppContent { ActivityDetailScreen(organizer, "hiking", activity.activityId, onBack = {}, onFormal = {}) }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("展开组织者操作").fetchSemanticsNodes().isNotEmpty() }
        // [0] takes the first match in case the description appears on more than one node.
        compose.onAllNodesWithContentDescription("展开组织者操作")[0].performClick()
        // Published: confirm, start or cancel; never end or archive.
        compose.onNodeWithText("确认成行").assertExists()
        compose.onNodeWithText("开始").assertExists()
        // Checked before any click, while the activity is still published.
        assertFalse(compose.has("结束") || compose.has("归档"))

        compose.onNodeWithText("确认成行").performClick()
        compose.waitUntil(10_000) { compose.has("正式群") }
        // A positive confirmedAt read from the server shows that the confirmation was stored.
        assertTrue(runBlocking { organizer.getActivity(activity.activityId, context) }.confirmedAt > 0)

        // Starting moves the activity to ongoing, which offers the end action; ending then moves
        // it to review.
        compose.onNodeWithText("开始").performClick()
        compose.waitUntil(10_000) { compose.has("签到开放中") }
        assertEquals("ACTIVITY_STATE_ONGOING", runBlocking { organizer.getActivity(activity.activityId, context) }.state)
        compose.onNodeWithText("结束").performClick()
        compose.waitUntil(10_000) { compose.has("回顾期") }
        assertEquals("ACTIVITY_STATE_REVIEW", runBlocking { organizer.getActivity(activity.activityId, context) }.state)
    }

    @Test
    fun createThenEditAnActivity() {
        val organizer = bed.member("creator")
        val context = organizer.currentServer!!
        var saved: ActivityDto? = null
        // Compose state: setting activityId below recomposes the same form into edit mode without
        // a new setContent.
        var activityId by mutableStateOf<String?>(null)
        compose.setAppContent { ActivityFormScreen(organizer, "hiking", activityId, onBack = {}, onCreated = { saved = it }) }
        // Indices follow the form's field layout (title, capacity, details), so reordering the
        // fields breaks these lines.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("周五桌游")
        fields[1].performTextInput("8")
        fields[2].performTextInput("带上骰子")
        // The save button may sit below the fold, so it is scrolled into view before the click.
        compose.onNodeWithTag("activity.form.save").performScrollTo().performClick()
        // onCreated fills saved once the server has returned the activity.
        compose.waitUntil(10_000) { saved != null }
        val created = runBlocking { organizer.getActivity(saved!!.activityId, context) }
        // A newly created activity comes back in the published state.
        assertEquals(listOf("周五桌游", "8", "带上骰子", "ACTIVITY_STATE_PUBLISHED"), listOf(created.title, "${created.capacity}", created.details, created.state))

        // Reset so that the next wait sees only the edit's save.
        saved = null
        // Cleared first, so the title shows again only once the edit form has loaded the activity.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("")
        activityId = created.activityId
        compose.waitUntil(10_000) { compose.has("周五桌游") }
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("周六桌游")
        compose.onNodeWithTag("activity.form.save").performScrollTo().performClick()
        compose.waitUntil(10_000) { saved != null }
        val edited = runBlocking { organizer.getActivity(created.activityId, context) }
        // Capacity and details keep their created values, so the edit changed only the title.
        assertEquals(listOf("周六桌游", "8", "带上骰子"), listOf(edited.title, "${edited.capacity}", edited.details))
    }

    @Test
    fun confirmingTheDatePickerUnchangedKeepsTheLocalDateEastOfUtc() {
        val zone = TimeZone.getDefault()
        // Shanghai is UTC+8, which gives the case where the local date and the UTC date differ.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            // 2026/12/17 07:30 in Shanghai is still 12/16 in UTC.
            val start = 1_797_463_800_000L
            var changed: Long? = null
            compose.setAppContent { DateTimeField(start, onValueChange = { changed = it }) }
            // Opens the picker from the shown local date and confirms it without a change.
            compose.onNodeWithText("2026/12/17").performClick()
            compose.onNodeWithText("确定").performClick()
            // An unchanged confirmation must return the same millisecond value.
            assertEquals(start, changed)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
