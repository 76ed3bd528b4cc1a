package dev.gather.android.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.scan.ScanMode
import dev.gather.android.features.scan.ScanScreen
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession
import kotlin.Function4

// Content of the scan destination; a resolved check-in replaces this entry on the back stack.
internal class ScanRoute(
  private val appSession: AppSession?,
  private val navHostController: NavHostController,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
  /**
   * Draws nothing while the session is null; the trace is still closed.
   */
  override fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    composer: Composer,
    changed: Int,
  ) {
    if (isTraceInProgress()) {
      traceEventStart(-1387904076, changed, -1, "dev.gather.android.navigation.GatherNavHost.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatherNavHost.kt:317)")
    }
    val session = appSession
    if (session != null) {
      val backController = navHostController
      composer.startReplaceGroup(-2096051733)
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
      val checkinController = navHostController
      composer.startReplaceGroup(-2096049072)
      // The check-in callback captures this entry for popUpTo, so it is rebuilt when the entry or
      // the controller changes.
      val checkinChanged = composer.changedInstance(checkinController) or composer.changedInstance(entry)
      var checkinCallback = composer.rememberedValue()
      if (checkinChanged || checkinCallback === Composer.Empty) {
        // The code is URI-encoded so characters such as "&" or "?" cannot split the query; the
        // bucket is printed as an unsigned decimal.
        checkinCallback = { context: ServerContextDto, activity: ActivityDto, code: String, bucket: ULong ->
          checkinController.navigate(route = "activities/checkin/${context.serverId}/${activity.activityId}?code=${Uri.encode(code)}&bucket=$bucket&autoSubmit=true") {
            // Inclusive pop removes this scan entry, so going back from the check-in screen skips
            // the scanner.
            popUpTo(id = entry.destination.id) {
              inclusive = true
            }
          }
        }
        composer.updateRememberedValue(value = checkinCallback)
      }
      val onCheckinResolved = checkinCallback as Function4<ServerContextDto, ActivityDto, String, ULong, Unit>
      composer.endReplaceGroup()
      val inviteController = navHostController
      composer.startReplaceGroup(-2096033783)
      val inviteChanged = composer.changedInstance(inviteController)
      var inviteCallback = composer.rememberedValue()
      if (inviteChanged || inviteCallback === Composer.Empty) {
        // The invite text is encoded for the same reason as the check-in code, so it arrives
        // intact in the invite argument.
        inviteCallback = { text: String ->
          inviteController.navigate(route = "home/join?invite=${Uri.encode(text)}")
        }
        composer.updateRememberedValue(value = inviteCallback)
      }
      val onInviteResolved = inviteCallback as Function1<String, Unit>
      composer.endReplaceGroup()
      ScanScreen(
        appSession = session,
        mode = when (entry.arguments?.getString("mode")) {
          "checkin" -> {
            ScanMode.Checkin
          }

          else -> {
            ScanMode.Unified
          }
        },
        onBack = onBack,
        onCheckinResolved = onCheckinResolved,
        onInviteResolved = onInviteResolved,
        initialPayload = entry.arguments?.getString("payload").takeUnless { it -> it.isNullOrBlank() },
        modifier = null,
        composer = composer,
        changed = 1572864,
        mask0 = 0,
      )
    }
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
