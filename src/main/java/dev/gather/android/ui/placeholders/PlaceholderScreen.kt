/*
 * Builds a full-screen placeholder with the given title in a top app bar, above a centered
 * empty-state block and an optional caller slot. The outer column carries the canvas background
 * and the test tag, so tests find the whole screen by its tag. The inner column shows the icon, a
 * fixed pending-feature message and the optional description.
 */
package dev.gather.android.ui.placeholders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.gather.android.designsystem.components.GEmptyState
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

@Composable
fun PlaceholderScreen(
    title: String,
    icon: Int,
    tag: String,
    description: String? = null,
    content: @Composable (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GatherTheme.colors.canvas)
            .testTag(tag),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        GTopAppBar(title = title)
        // This column comes after the app bar, so fillMaxSize covers only the height left below
        // the bar, and the content centers there.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(GatherDimens.s4),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            GEmptyState(
                iconRes = icon,
                title = "功能待实现",
                description = description,
            )
            // With null content nothing extra is drawn; otherwise the slot appears under the empty
            // state.
            content?.invoke()
        }
    }
}
