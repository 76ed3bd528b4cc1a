/*
 * Renders the email verification screen, whose only navigation is a back-stack pop that returns to
 * the editor when reached from there.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.gather.android.features.profile.VerifyEmailScreen
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.mineVerify(
    session: AppSession?,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    VerifyEmailScreen(
        session = session,
        onBack = { navController.popBackStack() },
    )
}
