/*
 * Shows the scanner with a mode taken from the entry's mode argument. It turns each resolved scan
 * into navigation. A check-in opens the check-in route with the code prefilled and auto-submit on,
 * and invite text opens the home join route. A non-blank payload argument is handed to the screen
 * as its initial input.
 */
package dev.gather.android.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.scan.ScanMode
import dev.gather.android.features.scan.ScanScreen
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.session.AppSession

// Content of the scan destination; a resolved check-in replaces this entry on the back stack.
/**
 * Draws nothing while the session is null.
 */
@Composable
internal fun AnimatedContentScope.activityScan(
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
        val checkinController = navHostController
        val onCheckinResolved = remember(checkinController, entry) {
            { context: ServerContextDto, activity: ActivityDto, code: String, bucket: ULong ->
                checkinController.navigate(route = "activities/checkin/${context.serverId}/${activity.activityId}?code=${Uri.encode(code)}&bucket=$bucket&autoSubmit=true") {
                    // Because the scan entry itself is popped, pressing back from check-in returns
                    // to the screen that opened the scanner, not to the scanner.
                    popUpTo(id = entry.destination.id) {
                        inclusive = true
                    }
                }
            }
        }
        val inviteController = navHostController
        val onInviteResolved = remember(inviteController) {
            { text: String ->
                inviteController.navigate(route = "home/join?invite=${Uri.encode(text)}")
            }
        }
        ScanScreen(
            session = session,
            mode = when (entry.arguments?.getString("mode")) {
                "checkin" -> {
                    ScanMode.Checkin
                }

                else -> {
                    ScanMode.Unified
                }
            },
            onBack = onBack,
            onCheckin = onCheckinResolved,
            onJoin = onInviteResolved,
            initialPayload = entry.arguments?.getString("payload").takeUnless { it -> it.isNullOrBlank() },
        )
    }
}
