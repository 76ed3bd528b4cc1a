/*
 * Renders the profile editor, popping on back and pushing mine/verify for email verification, so
 * the verify screen's own back returns here.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.gather.android.features.profile.ProfileEditScreen
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.mineEdit(
    session: AppSession?,
    navController: NavHostController,
    onOpenProbe: () -> Unit,
    entry: NavBackStackEntry,
) {
    ProfileEditScreen(
        session = session,
        onBack = { navController.popBackStack() },
        onVerifyEmail = { navController.navigate("mine/verify") },
    )
}
