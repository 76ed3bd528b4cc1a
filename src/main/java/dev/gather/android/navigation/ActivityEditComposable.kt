/*
 * Shows the activity form in edit mode, taking serverId and activityId from the back stack entry's
 * arguments. Back pops this entry, and the form's onCreated callback goes to the activity's detail
 * route through a private navigateToDetail, which has the same name and body as the one the create
 * route uses.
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
internal fun AnimatedContentScope.activityEdit(
    session: AppSession?,
    navController: NavHostController,
    it: NavBackStackEntry,
) {
    val serverId = it.arguments?.getString("serverId").orEmpty()
    // A non-null activityId here, even an empty one from a missing argument, is what sets this
    // route apart from the create route's null.
    val activityId = it.arguments?.getString("activityId").orEmpty()
    ActivityFormScreen(
        session = session,
        serverId = serverId,
        activityId = activityId,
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
    // The detail route is built from the serverId of this entry and the id on the returned
    // ActivityDto, and everything above the Activities start route is popped first.
    controller.navigate("activities/detail/" + serverId + "/" + activity.activityId) {
        popUpTo(TabKey.Activities.startRoute) { inclusive = false }
    }
}
