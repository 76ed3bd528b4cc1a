package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import dev.gather.android.features.activities.ActivitiesScreen
import dev.gather.android.session.AppSession

// Content of the activities list destination; each navigation callback is remembered per controller.
internal class ActivitiesRoute(
  private val appSession: AppSession,
  private val navHostController: NavHostController,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
  /**
   * Runs as the composable body of the destination, so every step below repeats on each
   * recomposition and must keep the same group order.
   */
  override fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    composer: Composer,
    changed: Int,
  ) {
    // Trace start and end are both guarded by the same check, so a trace begun here is always
    // closed at the end of this call.
    if (isTraceInProgress()) {
      traceEventStart(1402982198, changed, -1, "dev.gather.android.navigation.GatherNavHost.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatherNavHost.kt:171)")
    }
    val session = appSession
    val detailController = navHostController
    // Each callback sits in its own replace group so its remembered slot never mixes with the
    // other callbacks' slots.
    composer.startReplaceGroup(-2096318860)
    val detailChanged = composer.changedInstance(detailController)
    var detailCallback = composer.rememberedValue()
    // Rebuilt only when the controller instance differs or nothing is remembered yet; otherwise
    // ActivitiesScreen receives the same lambda and can skip work.
    if (detailChanged || detailCallback === Composer.Empty) {
      detailCallback = { serverId: String, activityId: String ->
        detailController.navigate(route = "activities/detail/$serverId/$activityId")
      }
      composer.updateRememberedValue(value = detailCallback)
    }
    val onOpenActivity = detailCallback as Function2<String, String, Unit>
    composer.endReplaceGroup()
    val createController = navHostController
    composer.startReplaceGroup(-2096313447)
    val createChanged = composer.changedInstance(createController)
    var createCallback = composer.rememberedValue()
    if (createChanged || createCallback === Composer.Empty) {
      createCallback = { serverId: String ->
        createController.navigate(route = "activities/new/$serverId")
      }
      composer.updateRememberedValue(value = createCallback)
    }
    val onCreateActivity = createCallback as Function1<String, Unit>
    composer.endReplaceGroup()
    val homeController = navHostController
    composer.startReplaceGroup(-2096308537)
    val homeChanged = composer.changedInstance(homeController)
    var homeCallback = composer.rememberedValue()
    if (homeChanged || homeCallback === Composer.Empty) {
      // Pops to the graph's start destination with saveState, then launchSingleTop and
      // restoreState keep a single Home entry and bring back its saved stack instead of stacking a
      // new copy.
      homeCallback = { ->
        homeController.navigate(route = TabKey.Home.route) {
          popUpTo(id = homeController.graph.findStartDestination().id) {
            saveState = true
          }
          launchSingleTop = true
          restoreState = true
        }
      }
      composer.updateRememberedValue(value = homeCallback)
    }
    val onJoinCommunity = homeCallback as Function0<Unit>
    composer.endReplaceGroup()
    ActivitiesScreen(
      appSession = session,
      onOpenActivity = onOpenActivity,
      onCreateActivity = onCreateActivity,
      onJoinCommunity = onJoinCommunity,
      composer = composer,
      changed = 0,
      mask0 = 0,
    )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
