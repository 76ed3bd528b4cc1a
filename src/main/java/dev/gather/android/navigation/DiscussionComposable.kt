/*
 * Opens the discussion screen for one activity, reading serverId and activityId from the back
 * stack entry's arguments and popping the entry on back.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.discussion.DiscussionRouteScreen
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.activityDiscussion(
    session: AppSession?,
    navController: NavHostController,
    it: NavBackStackEntry,
) {
    // Both ids fall back to empty strings when the arguments are missing, and they go unchanged to
    // DiscussionRouteScreen along with the possibly null session.
    val serverId = it.arguments?.getString("serverId").orEmpty()
    val activityId = it.arguments?.getString("activityId").orEmpty()
    // No formal flag is passed, so the default applies; the flagged route passes
    // true.
    DiscussionRouteScreen(
        session = session,
        serverId = serverId,
        activityId = activityId,
        onBack = { navController.popBackStack() },
    )
}
