/*
 * Renders the home tab via the shared placeholder, passing its title, icon and tag.
 */
package dev.gather.android.ui.placeholders

import androidx.compose.runtime.Composable
import dev.gather.android.R

@Composable
fun HomePlaceholderScreen() {
    PlaceholderScreen(
        title = "首页",
        icon = R.drawable.ic_empty_home,
        tag = "gather.screen.home",
    )
}
