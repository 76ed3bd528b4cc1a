package dev.gather.android.designsystem.media

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * `MarkdownRemoteImage` のプレビュー用 composable。
 */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsRemoteImageLoader {
    /**
     * Held in an object property, so every caller gets the same lambda instance.
     */
    val `lambda-1`: @Composable (() -> Unit) =
        @Composable
        {
            MarkdownRemoteImage(
                "http://example.com/a.png",
                "示例",
                Modifier.padding(16.dp),
            )
        }
}
