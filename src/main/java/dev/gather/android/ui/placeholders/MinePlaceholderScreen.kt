package dev.gather.android.ui.placeholders

import androidx.compose.runtime.Composable
import dev.gather.android.R
import dev.gather.android.designsystem.components.GButton

@Composable
fun MinePlaceholderScreen(onOpenProbe: () -> Unit) {
    // The extra content slot holds the entry to the probe sheet.
    PlaceholderScreen(
        title = "我的",
        icon = R.drawable.ic_tab_mine,
        tag = "gather.screen.mine",
    ) {
        GButton("开发者自检", onOpenProbe)
    }
}
