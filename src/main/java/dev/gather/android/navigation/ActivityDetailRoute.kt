package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.activities.ActivityDetailScreen
import dev.gather.android.session.AppSession

/**
 * Builds the detail screen and six navigation callbacks; the ids passed to the screen are read
 * once per composition.
 */
@Composable
internal fun AnimatedContentScope.activityDetail(
  session: AppSession?,
  navHostController: NavHostController,
  entry: NavBackStackEntry,
) {
  // A missing serverId or activityId is shown to the screen as an empty string rather than null.
  val serverIdArg = entry.arguments?.getString("serverId")
  val serverId = serverIdArg ?: ""
  val activityIdArg = entry.arguments?.getString("activityId")
  val activityId = activityIdArg ?: ""
  // The ids are read again at call time, so a click uses the entry's current arguments, not
  // the values captured in this composition.
  fun open(prefix: String) {
    val currentServerIdArg = entry.arguments?.getString("serverId")
    val currentServerId = currentServerIdArg ?: ""
    val currentActivityIdArg = entry.arguments?.getString("activityId")
    navHostController.navigate(route = "activities/$prefix/$currentServerId/${currentActivityIdArg ?: ""}")
  }
  ActivityDetailScreen(
    session = session,
    serverId = serverId,
    activityId = activityId,
    onBack = { navHostController.popBackStack() },
    onDiscussion = { open("discussion") },
    onFormal = { open("formal") },
    // No code, bucket or autoSubmit arguments are sent, so the check-in screen starts with a
    // null code, a null bucket and autoSubmit off.
    onCheckin = { open("checkin") },
    onReview = { open("review") },
    onEdit = { open("edit") },
  )
}
