package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.discussion.DiscussionRouteScreen
import dev.gather.android.session.AppSession

internal class DiscussionComposable(
    private val session: AppSession?,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Missing arguments reach the screen as empty strings, never null.
        val serverId = it.arguments?.getString("serverId").orEmpty()
        val activityId = it.arguments?.getString("activityId").orEmpty()
        // No seenDiscussionHeader is passed, so the default applies; the flagged route passes
        // true.
        DiscussionRouteScreen(
            session = session,
            serverId = serverId,
            activityId = activityId,
            onBack = { navController.popBackStack() },
        )
    }
}
