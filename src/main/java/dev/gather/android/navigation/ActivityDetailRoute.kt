package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.activities.ActivityDetailScreen
import dev.gather.android.session.AppSession

// Content of the activity detail destination; callbacks re-read the ids from the entry when invoked.
internal class ActivityDetailRoute(
  private val appSession: AppSession,
  private val navHostController: NavHostController,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
  /**
   * Builds the detail screen and six navigation callbacks; the ids passed to the screen are read
   * once per composition.
   */
  override fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    composer: Composer,
    changed: Int,
  ) {
    if (isTraceInProgress()) {
      traceEventStart(217052717, changed, -1, "dev.gather.android.navigation.GatherNavHost.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatherNavHost.kt:191)")
    }
    val session = appSession
    // A missing serverId or activityId is shown to the screen as an empty string rather than null.
    val serverIdArg = entry.arguments?.getString("serverId")
    val serverId = serverIdArg ?: ""
    val activityIdArg = entry.arguments?.getString("activityId")
    val activityId = activityIdArg ?: ""
    val backController = navHostController
    composer.startReplaceGroup(-2096284405)
    val backChanged = composer.changedInstance(backController)
    var backCallback = composer.rememberedValue()
    // The back callback touches no entry argument, so only a new controller forces a new lambda.
    if (backChanged || backCallback === Composer.Empty) {
      backCallback = { ->
        backController.popBackStack()
        Unit
      }
      composer.updateRememberedValue(value = backCallback)
    }
    val onBack = backCallback as Function0<Unit>
    composer.endReplaceGroup()
    val discussController = navHostController
    composer.startReplaceGroup(-2096281932)
    // This and the next callbacks depend on both the entry and the controller, because they read
    // the entry when invoked.
    val discussChanged = composer.changedInstance(entry) or composer.changedInstance(discussController)
    var discussCallback = composer.rememberedValue()
    if (discussChanged || discussCallback === Composer.Empty) {
      // The ids are read again at call time, so a click uses the entry's current arguments, not
      // the values captured in this composition.
      discussCallback = { ->
        val currentServerIdArg = entry.arguments?.getString("serverId")
        val currentServerId = currentServerIdArg ?: ""
        val currentActivityIdArg = entry.arguments?.getString("activityId")
        discussController.navigate(route = "activities/discussion/$currentServerId/${currentActivityIdArg ?: ""}")
        Unit
      }
      composer.updateRememberedValue(value = discussCallback)
    }
    val onDiscuss = discussCallback as Function0<Unit>
    composer.endReplaceGroup()
    val formalController = navHostController
    composer.startReplaceGroup(-2096271376)
    val formalChanged = composer.changedInstance(entry) or composer.changedInstance(formalController)
    var formalCallback = composer.rememberedValue()
    if (formalChanged || formalCallback === Composer.Empty) {
      formalCallback = { ->
        val currentServerIdArg = entry.arguments?.getString("serverId")
        val currentServerId = currentServerIdArg ?: ""
        val currentActivityIdArg = entry.arguments?.getString("activityId")
        formalController.navigate(route = "activities/formal/$currentServerId/${currentActivityIdArg ?: ""}")
        Unit
      }
      composer.updateRememberedValue(value = formalCallback)
    }
    val onFormal = formalCallback as Function0<Unit>
    composer.endReplaceGroup()
    val checkinController = navHostController
    composer.startReplaceGroup(-2096260911)
    val checkinChanged = composer.changedInstance(entry) or composer.changedInstance(checkinController)
    var checkinCallback = composer.rememberedValue()
    if (checkinChanged || checkinCallback === Composer.Empty) {
      // No code, bucket or autoSubmit arguments are sent, so the check-in screen starts with a
      // null code, a null bucket and autoSubmit off.
      checkinCallback = { ->
        val currentServerIdArg = entry.arguments?.getString("serverId")
        val currentServerId = currentServerIdArg ?: ""
        val currentActivityIdArg = entry.arguments?.getString("activityId")
        checkinController.navigate(route = "activities/checkin/$currentServerId/${currentActivityIdArg ?: ""}")
        Unit
      }
      composer.updateRememberedValue(value = checkinCallback)
    }
    val onCheckin = checkinCallback as Function0<Unit>
    composer.endReplaceGroup()
    val reviewController = navHostController
    composer.startReplaceGroup(-2096250448)
    val reviewChanged = composer.changedInstance(entry) or composer.changedInstance(reviewController)
    var reviewCallback = composer.rememberedValue()
    if (reviewChanged || reviewCallback === Composer.Empty) {
      reviewCallback = { ->
        val currentServerIdArg = entry.arguments?.getString("serverId")
        val currentServerId = currentServerIdArg ?: ""
        val currentActivityIdArg = entry.arguments?.getString("activityId")
        reviewController.navigate(route = "activities/review/$currentServerId/${currentActivityIdArg ?: ""}")
        Unit
      }
      composer.updateRememberedValue(value = reviewCallback)
    }
    val onReview = reviewCallback as Function0<Unit>
    composer.endReplaceGroup()
    val editController = navHostController
    composer.startReplaceGroup(-2096240082)
    val editChanged = composer.changedInstance(entry) or composer.changedInstance(editController)
    var editCallback = composer.rememberedValue()
    if (editChanged || editCallback === Composer.Empty) {
      // Edit follows the same pattern; the route prefix is the only difference from the formal and
      // review callbacks.
      editCallback = { ->
        val currentServerIdArg = entry.arguments?.getString("serverId")
        val currentServerId = currentServerIdArg ?: ""
        val currentActivityIdArg = entry.arguments?.getString("activityId")
        editController.navigate(route = "activities/edit/$currentServerId/${currentActivityIdArg ?: ""}")
        Unit
      }
      composer.updateRememberedValue(value = editCallback)
    }
    val onEdit = editCallback as Function0<Unit>
    composer.endReplaceGroup()
    // The casts to () -> Unit leave the instances unchanged, so the screen receives exactly the
    // remembered lambdas.
    ActivityDetailScreen(
      appSession = session,
      serverId = serverId,
      activityId = activityId,
      onBack = onBack as () -> Unit,
      onDiscuss = onDiscuss as () -> Unit,
      onFormal = onFormal as () -> Unit,
      onCheckin = onCheckin as () -> Unit,
      onReview = onReview as () -> Unit,
      onEdit = onEdit as () -> Unit,
      composer = composer,
      changed = 0,
      mask0 = 0,
    )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
