package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.checkin.CheckinScreen
import dev.gather.android.session.AppSession

/**
 * Draws nothing while the session is null.
 */
@Composable
internal fun AnimatedContentScope.activityCheckin(
  appSession: AppSession?,
  navHostController: NavHostController,
  entry: NavBackStackEntry,
) {
  val session = appSession
  if (session != null) {
    // A blank code, a non-numeric bucket or a bucket of zero or below each become null, and
    // autoSubmit holds only for the exact text "true".
    CheckinScreen(
      session = session,
      serverId = entry.arguments?.getString("serverId").orEmpty(),
      activityId = entry.arguments?.getString("activityId").orEmpty(),
      onBack = { navHostController.popBackStack() },
      // Missing ids become empty values, for example "returnServer=&returnActivity=" when
      // neither argument is present.
      onScan = {
        navHostController.navigate(
          route = "activities/scan?mode=checkin&returnServer=${entry.arguments?.getString("serverId").orEmpty()}&returnActivity=${entry.arguments?.getString("activityId").orEmpty()}",
        )
      },
      initialCode = entry.arguments?.getString("code").takeUnless { it -> it.isNullOrBlank() },
      initialBucket = entry.arguments?.getString("bucket")?.toLongOrNull()?.takeUnless { it -> it <= 0L },
      autoSubmit = entry.arguments?.getString("autoSubmit") == "true",
    )
  }
}
