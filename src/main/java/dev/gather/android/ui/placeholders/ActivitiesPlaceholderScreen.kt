/*
 * Renders the activities tab through the shared placeholder with its own title, icon and tag.
 */
package dev.gather.android.ui.placeholders

import androidx.compose.runtime.Composable
import dev.gather.android.R

@Composable
fun ActivitiesPlaceholderScreen() {
    PlaceholderScreen(
        title = "活动",
        icon = R.drawable.ic_empty_activities,
        tag = "gather.screen.activities",
    )
}
