/*
 * Renders the Mine tab's start destination inside the animated nav host by turning MineScreen's
 * callbacks into route navigations on the given controller.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.gather.android.features.profile.MineScreen
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.mineStart(
    session: AppSession?,
    onOpenProbe: () -> Unit,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // Edit-profile and phone taps both open mine/edit, while add-friend reuses the activities scan
    // route with mode=unified.
    MineScreen(
        session = session,
        onEditProfile = { navController.navigate("mine/edit") },
        onPhoneClick = { navController.navigate("mine/edit") },
        onAddFriendClick = { navController.navigate("activities/scan?mode=unified") },
        onQrCodeClick = { navController.navigate("mine/my-qr") },
    )
}
