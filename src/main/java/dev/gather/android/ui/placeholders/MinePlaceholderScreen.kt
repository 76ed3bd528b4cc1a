package dev.gather.android.ui.placeholders

import androidx.compose.runtime.Composable
import dev.gather.android.R

@Composable
fun MinePlaceholderScreen(onOpenProbe: () -> Unit) {
    // Passing a lambda, even an empty one, makes the shared screen invoke it.
    PlaceholderScreen(
        title = "我的",
        icon = R.drawable.ic_tab_mine,
        tag = "gather.screen.mine",
    ) {
        // Extra content slot is currently left empty.
    }
}
