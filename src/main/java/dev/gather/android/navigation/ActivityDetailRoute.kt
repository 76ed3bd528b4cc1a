/*
 * Builds the activity detail screen from the serverId and activityId arguments of its back-stack
 * entry. It supplies one back callback and five callbacks that push the discussion, formal,
 * check-in, review and edit routes. Each forward callback builds
 * "activities/<kind>/<serverId>/<activityId>" from the same two arguments, and a missing argument
 * becomes an empty segment. The back callback only pops the controller's stack.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.activities.ActivityDetailScreen
import dev.gather.android.session.AppSession

// Content of the activity detail destination; callbacks re-read the ids from the entry when invoked.
@Composable
internal fun AnimatedContentScope.activityDetail(
  appSession: AppSession?,
  navHostController: NavHostController,
  entry: NavBackStackEntry,
) {
    val session = appSession
    // A missing bundle or argument yields "" instead of null, so the screen always gets non-null
    // ids.
    val serverIdArg = entry.arguments?.getString("serverId")
    val serverId = serverIdArg ?: ""
    val activityIdArg = entry.arguments?.getString("activityId")
    val activityId = activityIdArg ?: ""
    val backController = navHostController
    val onBack = remember(backController) {
        {
            // popBackStack returns a Boolean saying whether anything was popped. The trailing Unit
            // drops that value, so the lambda is () -> Unit rather than () -> Boolean.
            backController.popBackStack()
            Unit
        }
    }
    val discussController = navHostController
    // Keyed on entry as well as the controller, so a different back-stack entry gets a fresh
    // lambda. The ids are read from the entry when the callback is invoked, not captured from the
    // values above.
    val onDiscuss = remember(entry, discussController) {
        {
            val currentServerIdArg = entry.arguments?.getString("serverId")
            val currentServerId = currentServerIdArg ?: ""
            val currentActivityIdArg = entry.arguments?.getString("activityId")
            // For example, "s1" and "a9" give "activities/discussion/s1/a9". With both arguments
            // missing, the route is "activities/discussion//". Neither id is encoded.
            discussController.navigate(route = "activities/discussion/$currentServerId/${currentActivityIdArg ?: ""}")
        }
    }
    val formalController = navHostController
    val onFormal = remember(entry, formalController) {
        {
            val currentServerIdArg = entry.arguments?.getString("serverId")
            val currentServerId = currentServerIdArg ?: ""
            val currentActivityIdArg = entry.arguments?.getString("activityId")
            formalController.navigate(route = "activities/formal/$currentServerId/${currentActivityIdArg ?: ""}")
        }
    }
    val checkinController = navHostController
    val onCheckin = remember(entry, checkinController) {
        {
            val currentServerIdArg = entry.arguments?.getString("serverId")
            val currentServerId = currentServerIdArg ?: ""
            val currentActivityIdArg = entry.arguments?.getString("activityId")
            // This route has no query part, so the check-in screen opens without a prefilled code
            // or auto-submit. The route pushed from the scan destination does carry those.
            checkinController.navigate(route = "activities/checkin/$currentServerId/${currentActivityIdArg ?: ""}")
        }
    }
    val reviewController = navHostController
    val onReview = remember(entry, reviewController) {
        {
            val currentServerIdArg = entry.arguments?.getString("serverId")
            val currentServerId = currentServerIdArg ?: ""
            val currentActivityIdArg = entry.arguments?.getString("activityId")
            reviewController.navigate(route = "activities/review/$currentServerId/${currentActivityIdArg ?: ""}")
        }
    }
    val editController = navHostController
    val onEdit = remember(entry, editController) {
        {
            val currentServerIdArg = entry.arguments?.getString("serverId")
            val currentServerId = currentServerIdArg ?: ""
            val currentActivityIdArg = entry.arguments?.getString("activityId")
            editController.navigate(route = "activities/edit/$currentServerId/${currentActivityIdArg ?: ""}")
        }
    }
    // The screen receives exactly the remembered lambdas.
    ActivityDetailScreen(
        session = session,
        serverId = serverId,
        activityId = activityId,
        onBack = onBack,
        onDiscussion = onDiscuss,
        onFormal = onFormal,
        onCheckin = onCheckin,
        onReview = onReview,
        onEdit = onEdit,
    )
}
