package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.checkin.CheckinScreen
import dev.gather.android.session.AppSession

// Content of the check-in destination; shown only while a session exists.
internal class CheckinRoute(
  private val appSession: AppSession?,
  private val navHostController: NavHostController,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
  /**
   * Draws nothing while the session is null, but still closes any trace it opened.
   */
  override fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    composer: Composer,
    changed: Int,
  ) {
    if (isTraceInProgress()) {
      traceEventStart(68508979, changed, -1, "dev.gather.android.navigation.GatherNavHost.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatherNavHost.kt:288)")
    }
    val session = appSession
    // Without a session no groups are started, so the group count differs between the null and
    // non-null cases.
    if (session != null) {
      val backController = navHostController
      composer.startReplaceGroup(-2096103893)
      val backChanged = composer.changedInstance(backController)
      var backCallback = composer.rememberedValue()
      if (backChanged || backCallback === Composer.Empty) {
        backCallback = { ->
          backController.popBackStack()
          Unit
        }
        composer.updateRememberedValue(value = backCallback)
      }
      val onBack = backCallback as Function0<Unit>
      composer.endReplaceGroup()
      val scanController = navHostController
      composer.startReplaceGroup(-2096101370)
      // The scan callback reads this entry's arguments, so it is rebuilt when the entry instance
      // changes as well as the controller.
      val scanChanged = composer.changedInstance(entry) or composer.changedInstance(scanController)
      var scanCallback = composer.rememberedValue()
      if (scanChanged || scanCallback === Composer.Empty) {
        // Missing ids become empty values, for example "returnServer=&returnActivity=" when
        // neither argument is present.
        scanCallback = { ->
          scanController.navigate(
            route = "activities/scan?mode=checkin&returnServer=${entry.arguments?.getString("serverId").orEmpty()}&returnActivity=${entry.arguments?.getString("activityId").orEmpty()}",
          )
          Unit
        }
        composer.updateRememberedValue(value = scanCallback)
      }
      val onScan = scanCallback as Function0<Unit>
      composer.endReplaceGroup()
      // A blank code, a non-numeric bucket or a bucket of zero or below each become null, and
      // autoSubmit holds only for the exact text "true".
      CheckinScreen(
        appSession = session,
        serverId = entry.arguments?.getString("serverId").orEmpty(),
        activityId = entry.arguments?.getString("activityId").orEmpty(),
        onBack = onBack,
        onScan = onScan,
        initialCode = entry.arguments?.getString("code").takeUnless { it -> it.isNullOrBlank() },
        initialBucket = entry.arguments?.getString("bucket")?.toLongOrNull()?.takeUnless { it -> it <= 0L },
        autoSubmit = entry.arguments?.getString("autoSubmit") == "true",
        composer = composer,
        changed = 0,
        mask0 = 0,
      )
    }
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
