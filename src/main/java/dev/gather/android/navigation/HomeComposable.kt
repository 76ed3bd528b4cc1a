package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.gather.android.features.groups.HomeScreen
import dev.gather.android.session.AppSession

// ---------------------------------------------------------------------------
// Home group
// ---------------------------------------------------------------------------

@Composable
internal fun AnimatedContentScope.homeStart(
    session: AppSession?,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // Group clicks stay inside the home routes, while activity clicks switch to the activities
    // routes and must carry both the server id and the activity id.
    HomeScreen(
        session = session,
        onJoinClick = { navController.navigate("home/join") },
        onDiscoverClick = { navController.navigate("home/discover") },
        onGroupClick = { id -> navController.navigate("home/group/$id") },
        onActivityClick = { serverId, actId ->
            navController.navigate("activities/detail/$serverId/$actId")
        },
    )
}
