/*
 * Shows the friends tab screen and wires its onOpenActivities callback to switch to the Activities
 * tab. The switch uses the tab pattern that saves and restores state, so each tab keeps its own
 * back stack across switches.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import dev.gather.android.features.friends.FriendsScreen
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.friendsStart(
    session: AppSession?,
    navController: NavHostController,
    it: NavBackStackEntry,
) {
    FriendsScreen(
        session = session,
        onOpenActivities = {
            navController.navigate(TabKey.Activities.route) {
                // Popping up to the graph's start destination with saveState true clears the
                // entries above it while keeping the state of the popped destinations for later
                // restore.
                popUpTo(navController.graph.findStartDestination().id) {
                    saveState = true
                }
                // launchSingleTop stops a second Activities entry from being pushed when that tab
                // is already on top.
                launchSingleTop = true
                // restoreState brings back any state saved for the Activities route by an earlier
                // switch.
                restoreState = true
            }
        },
    )
}
