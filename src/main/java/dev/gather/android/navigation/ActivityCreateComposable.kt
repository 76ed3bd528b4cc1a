/*
 * Shows the activity form in create mode for the server named by the back stack entry's serverId
 * argument, passing a null activityId. Back pops this entry, and the form's onCreated callback
 * hands the new activity to navigateToDetail.
 */
package dev.gather.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.gather.android.features.activities.ActivityFormScreen
import dev.gather.android.model.ActivityDto
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.activityNew(
    session: AppSession?,
    navController: NavHostController,
    it: NavBackStackEntry,
) {
    // A missing argument or bundle becomes an empty string, never null, and that value is passed
    // to the form as is.
    val serverId = it.arguments?.getString("serverId").orEmpty()
    ActivityFormScreen(
        session = session,
        serverId = serverId,
        activityId = null,
        onBack = { navController.popBackStack() },
        onCreated = { activity ->
            navigateToDetail(navController, serverId, activity)
        },
    )
}

private fun navigateToDetail(
    controller: NavHostController,
    serverId: String,
    activity: ActivityDto,
) {
    // Popping up to the Activities start route with inclusive false keeps that start entry, so a
    // stack of [start, form] becomes [start, detail/s1/a7] and back skips the form.
    controller.navigate("activities/detail/" + serverId + "/" + activity.activityId) {
        popUpTo(TabKey.Activities.startRoute) { inclusive = false }
    }
}
