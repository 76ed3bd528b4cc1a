/*
 * Builds the activities list screen and wires its three callbacks to routes on the shared
 * NavHostController. Opening or creating an activity pushes a route with the ids in its path.
 * Joining a community instead switches to the home tab, using the back-stack handling of a bottom
 * tab.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import dev.gather.android.features.activities.ActivitiesScreen
import dev.gather.android.session.AppSession

// Content of the activities list destination; each navigation callback is remembered per controller.
@Composable
internal fun AnimatedContentScope.activitiesStart(
  appSession: AppSession?,
  navHostController: NavHostController,
  entry: NavBackStackEntry,
) {
    val session = appSession
    val detailController = navHostController
    // Ids go into the path without encoding. For example, server "s1" and activity "a9" give
    // "activities/detail/s1/a9".
    val onOpenActivity = remember(detailController) {
        { serverId: String, activityId: String ->
            detailController.navigate(route = "activities/detail/$serverId/$activityId")
        }
    }
    val createController = navHostController
    val onCreateActivity = remember(createController) {
        { serverId: String ->
            createController.navigate(route = "activities/new/$serverId")
        }
    }
    val homeController = navHostController
    val onJoinCommunity = remember(homeController) {
        {
            homeController.navigate(route = TabKey.Home.route) {
                // Pops back to the graph's start destination and saves the state of the popped
                // entries. Only the start destination then stays beneath the home tab.
                popUpTo(id = homeController.graph.findStartDestination().id) {
                    saveState = true
                }
                // launchSingleTop avoids a second home entry when home is already on top.
                // restoreState brings back state saved earlier by a popUpTo with saveState.
                launchSingleTop = true
                restoreState = true
            }
        }
    }
    ActivitiesScreen(
        session = session,
        onOpen = onOpenActivity,
        onCreate = onCreateActivity,
        onOpenHome = onJoinCommunity,
    )
}
