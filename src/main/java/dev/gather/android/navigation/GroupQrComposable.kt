/*
 * Shows the QR invite screen for the server id held in the back-stack entry, but only while a
 * session exists.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.gather.android.features.groups.GroupQrScreen
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.groupQr(
    session: AppSession?,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing argument becomes an empty string instead of null.
    val serverId = entry.arguments?.getString("serverId") ?: ""
    // With a null session the destination draws nothing and offers no back action.
    if (session != null) {
        GroupQrScreen(
            session = session,
            serverId = serverId,
            onBack = { navController.popBackStack() },
        )
    }
}
