/*
 * Shows the join screen for an invite link, prefilled from the back-stack entry's invite argument,
 * and only when a session exists.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.gather.android.features.groups.JoinGroupScreen
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.joinInvite(
    session: AppSession?,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    if (session != null) JoinGroupScreen(
        session = session,
        onBack = { navController.popBackStack() },
        onJoined = { navController.popBackStack(TabKey.Home.startRoute, inclusive = false) },
        initialLink = entry.arguments?.getString("invite") ?: "",
    )
}
