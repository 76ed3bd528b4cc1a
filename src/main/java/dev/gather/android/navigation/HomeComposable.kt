/*
 * Shows the home screen as the start of the Home tab. Its callbacks open the join, discover, group
 * detail and activity detail routes, and the ids they receive are placed into each route path
 * unencoded.
 */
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
    // Group ids go into the path as given, so the group route reads them back from the serverId
    // argument.
    HomeScreen(
        session = session,
        onJoin = { navController.navigate("home/join") },
        onDiscover = { navController.navigate("home/discover") },
        onGroup = { id -> navController.navigate("home/group/$id") },
        onOpenActivity = { serverId, actId ->
            navController.navigate("activities/detail/$serverId/$actId")
        },
    )
}
