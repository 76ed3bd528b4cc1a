/*
 * Renders the personal QR screen, wiring its back action to a pop and its scan action to the
 * shared activities scan route.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.gather.android.features.profile.MyQrScreen
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.mineQr(
    session: AppSession?,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // Back pops instead of navigating, so it returns to whichever entry opened this screen, such
    // as the Mine start.
    MyQrScreen(
        session = session,
        onBack = { navController.popBackStack() },
        onScan = { navController.navigate("activities/scan?mode=unified") },
    )
}
