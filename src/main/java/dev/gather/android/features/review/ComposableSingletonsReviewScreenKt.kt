package dev.gather.android.features.review

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import dev.gather.android.designsystem.theme.GatherTheme

/**
 * Each field holds one shared lambda instance, so every composition reuses the same object rather
 * than building a new one.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:discouraged-comment-location")
internal object ComposableSingletonsReviewScreenKt {
    /**
     * The cast narrows the returned lambda wrapper to the plain composable function type the field
     * declares.
     */
    internal var lambda_1: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 1573627287,
            tracked = false,
            block = @Composable fun RowScope.() {
                // These blocks capture no state, so a single instance per label is enough.
                Text(text = "重试", style = GatherTheme.typography.mini)
            },
        ) as @Composable (RowScope.() -> Unit)

    internal var lambda_2: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 120221710,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(text = "重试发布", style = GatherTheme.typography.mini)
            },
        ) as @Composable (RowScope.() -> Unit)

    internal var lambda_3: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            key = 1057646140,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(text = "取消", style = GatherTheme.typography.mini)
            },
        ) as @Composable (RowScope.() -> Unit)
}
