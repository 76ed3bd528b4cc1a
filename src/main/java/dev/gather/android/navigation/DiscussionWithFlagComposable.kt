package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.discussion.DiscussionRouteScreen
import dev.gather.android.session.AppSession

internal class DiscussionWithFlagComposable(
    private val session: AppSession?,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Missing arguments become empty strings.
        val serverId = it.arguments?.getString("serverId").orEmpty()
        val activityId = it.arguments?.getString("activityId").orEmpty()
        // This is the same screen as the plain discussion route. The only difference is
        // seenDiscussionHeader = true.
        DiscussionRouteScreen(
            session = session,
            serverId = serverId,
            activityId = activityId,
            onBack = { navController.popBackStack() },
            seenDiscussionHeader = true,
        )
    }
}
