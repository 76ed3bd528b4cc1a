/*
 * Renders the friends tab via the shared placeholder, passing its title, icon and tag.
 */
package dev.gather.android.ui.placeholders

import androidx.compose.runtime.Composable
import dev.gather.android.R

@Composable
fun FriendsPlaceholderScreen() {
    PlaceholderScreen(
        title = "好友",
        icon = R.drawable.ic_empty_friends,
        tag = "gather.screen.friends",
    )
}
