/*
 * Opens the same discussion screen as the plain discussion route for the activity named by the
 * entry's serverId and activityId arguments. Back pops this entry.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.discussion.DiscussionRouteScreen
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.activityFormal(
    session: AppSession?,
    navController: NavHostController,
    it: NavBackStackEntry,
) {
    // Missing arguments become empty strings rather than null, the same as in the plain discussion
    // route, so both routes hand the screen identical ids.
    val serverId = it.arguments?.getString("serverId").orEmpty()
    val activityId = it.arguments?.getString("activityId").orEmpty()
    // This is the same screen as the plain discussion route. The only difference is
    // formal = true.
    DiscussionRouteScreen(
        session = session,
        serverId = serverId,
        activityId = activityId,
        onBack = { navController.popBackStack() },
        formal = true,
    )
}
