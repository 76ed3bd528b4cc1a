/*
 * Shows the discover screen and turns its callbacks into navigation: back pops the stack, and
 * choosing a group opens the join-server route carrying that group's server id and endpoint.
 */
package dev.gather.android.navigation

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.gather.android.features.groups.DiscoverScreen
import dev.gather.android.session.AppSession

@Composable
internal fun AnimatedContentScope.discover(
    session: AppSession?,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // Both values are URI-encoded so that characters such as & or = inside them cannot break the
    // query string that joinServer reads.
    DiscoverScreen(
        session = session,
        onBack = { navController.popBackStack() },
        onGroupClick = { record ->
            navController.navigate(
                "home/join-server?server=${Uri.encode(record.serverId)}" +
                    "&endpoint=${Uri.encode(record.endpoint)}",
            )
        },
    )
}
