/*
 * Shows the same join screen as joinInvite, prefilled instead with the server and endpoint values
 * that the discover screen puts into the query string.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.gather.android.features.groups.JoinGroupScreen
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.joinServer(
    session: AppSession?,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // A null session renders nothing, and a missing argument becomes an empty string. After a join
    // the stack is popped back to the Home start route, which stays in place.
    if (session != null) JoinGroupScreen(
        session = session,
        onBack = { navController.popBackStack() },
        onJoined = { navController.popBackStack(TabKey.Home.startRoute, inclusive = false) },
        initialInput = entry.arguments?.getString("server") ?: "",
        prefillEndpoint = entry.arguments?.getString("endpoint") ?: "",
    )
}
