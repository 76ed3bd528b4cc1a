/*
 * Shows the two startup states: a spinner while the app starts, and an error view that shows a
 * message and a retry button. Both fill the screen over the theme's canvas color. Neither screen
 * holds state, so the caller decides which one to show and what a retry does.
 */
package dev.gather.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

@Composable
fun StartupLoadingScreen() {
    // The Box centers its only child, so the spinner sits in the middle of the screen.
    Box(
        Modifier.fillMaxSize().background(GatherTheme.colors.canvas),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(Modifier.size(32.dp), color = GatherTheme.colors.brandPrimary)
    }
}

@Composable
fun StartupErrorScreen(message: String, onRetry: () -> Unit) {
    // Background comes before padding in the chain, so the canvas color fills the whole screen
    // while only the content is inset.
    Column(
        Modifier
            .fillMaxSize()
            .background(GatherTheme.colors.canvas)
            .padding(GatherDimens.s6),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("暂时无法启动", color = GatherTheme.colors.textPrimary, style = GatherTheme.typography.heading)
        // Vertical padding separates the message from the heading and the button. Centered text
        // keeps long, wrapped messages aligned with the rest of the column.
        Text(
            message,
            modifier = Modifier.padding(vertical = GatherDimens.s3),
            color = GatherTheme.colors.textSecondary,
            textAlign = TextAlign.Center,
            style = GatherTheme.typography.sub,
        )
        // onRetry is passed to GButton unchanged.
        GButton("重试", onRetry)
    }
}
