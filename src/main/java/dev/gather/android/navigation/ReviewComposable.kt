/*
 * Opens the review screen for one activity, reading serverId and activityId from the back stack
 * entry, but only while a session exists. Back pops this entry.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.review.ReviewRouteScreen
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.activityReview(
    session: AppSession?,
    navController: NavHostController,
    it: NavBackStackEntry,
) {
    // With no session, nothing is drawn for this route. Past this check, session is smart-cast so
    // ReviewRouteScreen gets a non-null value.
    if (session == null) return
    val serverId = it.arguments?.getString("serverId").orEmpty()
    val activityId = it.arguments?.getString("activityId").orEmpty()
    ReviewRouteScreen(
        session = session,
        serverId = serverId,
        activityId = activityId,
        onBack = { navController.popBackStack() },
    )
}
