package dev.gather.android.features.discussion

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import dev.gather.android.designsystem.components.GStatusTone
import dev.gather.android.model.ActivityDto
import dev.gather.android.session.AppSession
import dev.gather.core.DiscussionStatus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Route version: loads the activity, then renders the discussion screen. */
@Composable
fun DiscussionRouteScreen(
    session: AppSession?,
    serverId: String,
    activityId: String,
    onBack: () -> Unit,
    opensFeedOnChannel: Boolean = false,
) {
    // Null when there is no session or no server with this id; the screen still renders with it
    // null.
    val server = session?.servers?.firstOrNull { it.serverId == serverId }
    var activity by remember { mutableStateOf<ActivityDto?>(null) }

    // Keyed on serverId and activityId only, so a new session alone does not refetch. A failed
    // fetch is swallowed and leaves activity null.
    LaunchedEffect(serverId, activityId) {
        if (session == null || server == null) return@LaunchedEffect
        runCatching { session.getActivity(activityId, server) }.onSuccess { activity = it }
    }

    DiscussionScreen(session, server, activity, onBack, opensFeedOnChannel)
}

private fun statusLabel(s: DiscussionStatus): String = when (s) {
    DiscussionStatus.NOT_CREATED -> "\u672A\u5EFA\u7FA4"
    DiscussionStatus.WAITING_INVITE -> "\u7B49\u5F85\u9080\u8BF7"
    DiscussionStatus.ACTIVE -> "\u5DF2\u5165\u7FA4"
    DiscussionStatus.STALE -> "\u7FA4\u72B6\u6001\u5DF2\u843D\u540E"
}

private fun statusTone(s: DiscussionStatus): GStatusTone = when (s) {
    DiscussionStatus.NOT_CREATED -> GStatusTone.Warn
    DiscussionStatus.WAITING_INVITE -> GStatusTone.Warn
    DiscussionStatus.ACTIVE -> GStatusTone.Success
    DiscussionStatus.STALE -> GStatusTone.Danger
}

internal fun emptyHint(s: DiscussionStatus, isOrganizer: Boolean): String = when (s) {
    DiscussionStatus.NOT_CREATED -> "\u8FD8\u6CA1\u6709\u6D88\u606F\u3002"
    DiscussionStatus.WAITING_INVITE -> "\u7B49\u5F85\u7EC4\u7EC7\u8005\u9080\u8BF7\u5165\u7FA4\u2026"
    // Stale: both hints point to the "群维护" tab.
    DiscussionStatus.STALE -> if (isOrganizer) {
        "群状态已落后，可在「群维护」重建群状态并通知成员重新加入。"
    } else {
        "群状态已落后，请到「群维护」重置后重新加入。"
    }
    DiscussionStatus.ACTIVE -> "还没有消息。"
}

internal fun dayKey(seconds: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = seconds * 1000 }
    // Year and day-of-year in the device time zone, not zero-padded (day 5 gives "<year>-5"). Use
    // it for equality only; it does not sort.
    return "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.DAY_OF_YEAR)}"
}

internal fun dayLabel(seconds: Long): String {
    val date = Date(seconds * 1000)
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { timeInMillis = date.time }
    return if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
        now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
    ) {
        "\u4ECA\u5929"
    } else {
        // A new formatter each call, because SimpleDateFormat is not thread-safe to share.
        SimpleDateFormat("M\u6708d\u65E5", Locale.CHINA).format(date)
    }
}
