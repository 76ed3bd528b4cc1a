/*
 * Shows one group's detail screen, keyed by the server id taken from the back-stack entry, and
 * maps its back, create-activity, open-activity and invite callbacks onto navigation routes.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.gather.android.features.groups.GroupDetailScreen
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.group(
    session: AppSession?,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing argument becomes an empty string, which is then passed to the screen and placed
    // into every route built below.
    val serverId = entry.arguments?.getString("serverId") ?: ""
    GroupDetailScreen(
        session = session,
        serverId = serverId,
        onBack = { navController.popBackStack() },
        onCreateActivity = { navController.navigate("activities/new/$serverId") },
        onOpenActivity = { id -> navController.navigate("activities/detail/$serverId/$id") },
        onInvite = { navController.navigate("home/group-qr/$serverId") },
    )
}
