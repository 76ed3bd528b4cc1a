package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import dev.gather.android.features.activities.ActivitiesScreen
import dev.gather.android.session.AppSession

// Content of the activities list destination.
@Composable
internal fun AnimatedContentScope.activitiesStart(
  session: AppSession?,
  navHostController: NavHostController,
  entry: NavBackStackEntry,
) {
  ActivitiesScreen(
    session = session,
    onOpen = { serverId: String, activityId: String ->
      navHostController.navigate(route = "activities/detail/$serverId/$activityId")
    },
    onCreate = { serverId: String ->
      navHostController.navigate(route = "activities/new/$serverId")
    },
    // Pops to the graph's start destination with saveState, then launchSingleTop and
    // restoreState keep a single Home entry and bring back its saved stack instead of stacking a
    // new copy.
    onOpenHome = {
      navHostController.navigate(route = TabKey.Home.route) {
        popUpTo(id = navHostController.graph.findStartDestination().id) {
          saveState = true
        }
        launchSingleTop = true
        restoreState = true
      }
    },
  )
}
