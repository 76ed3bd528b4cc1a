/*
 * Shows the check-in screen for the serverId and activityId arguments of its entry. Optional code,
 * bucket and autoSubmit arguments can prefill it. A back callback pops the stack, and a scan
 * callback opens the scanner in check-in mode.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.checkin.CheckinScreen
import dev.gather.android.session.AppSession

// Content of the check-in destination; shown only while a session exists.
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
        val backController = navHostController
        val onBack = remember(backController) {
            {
                backController.popBackStack()
                Unit
            }
        }
        val scanController = navHostController
        val onScan = remember(entry, scanController) {
            {
                // Passes the current ids as returnServer and returnActivity, read from the entry
                // at click time and not encoded. For example, "s1" and "a9" end the route with
                // "&returnServer=s1&returnActivity=a9".
                scanController.navigate(
                    route = "activities/scan?mode=checkin&returnServer=${entry.arguments?.getString("serverId").orEmpty()}&returnActivity=${entry.arguments?.getString("activityId").orEmpty()}",
                )
            }
        }
        CheckinScreen(
            session = session,
            serverId = entry.arguments?.getString("serverId").orEmpty(),
            activityId = entry.arguments?.getString("activityId").orEmpty(),
            onBack = onBack,
            onScan = onScan,
            initialCode = entry.arguments?.getString("code").takeUnless { it -> it.isNullOrBlank() },
            initialBucket = entry.arguments?.getString("bucket")?.toLongOrNull()?.takeUnless { it -> it <= 0L },
            autoSubmit = entry.arguments?.getString("autoSubmit") == "true",
        )
    }
}
