/*
 * Draws a centred empty-state block of a tinted icon disc, a title, an optional subtitle and up to
 * two stacked buttons. Several optional parameters are aliases for the same slot, and the top of
 * the function folds each group into one local value before anything is drawn. The icon goes
 * through GIcon and the buttons through GButton, so their look comes from those components and the
 * theme.
 */
package dev.gather.android.designsystem.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * Pairs a button label with its click handler, and both are handed to GButton as they are.
 */
data class GEmptyAction(val label: String, val onClick: () -> Unit)

/**
 * 空状态：72dp 品牌软底圆 + 图标、标题、可选副文案、最多 2 个操作（主 Primary /
 * 次 Secondary，次动作传非 null 的 [secondaryAction] 即显示）。
 */
@Composable
fun GEmptyState(
    @DrawableRes iconRes: Int = 0,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    primaryAction: GEmptyAction? = null,
    secondaryAction: GEmptyAction? = null,
    // 调用方的其他写法：图标、副文案、主动作
    @DrawableRes icon: Int? = null,
    @DrawableRes iconResId: Int? = null,
    @DrawableRes illustration: Int? = null,
    description: String? = null,
    message: String? = null,
    body: String? = null,
    action: GEmptyAction? = null,
    primary: GEmptyAction? = null,
) {
    /**
     * Each alias is checked in order: icon, then iconResId, then illustration, then iconRes. For
     * example, icon = null and iconResId = 5 gives 5, even when iconRes is also set.
     */
    val iconRes = icon ?: iconResId ?: illustration ?: iconRes
    /**
     * The first non-null of subtitle, description, message and body wins, and if all four are null
     * the subtitle row is not drawn.
     */
    val subtitle = subtitle ?: description ?: message ?: body
    /**
     * The first non-null of primaryAction, action and primary wins, while secondaryAction has no
     * aliases.
     */
    val primaryAction = primaryAction ?: action ?: primary
    val c = GatherTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(GatherDimens.s6),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(c.brandSoft, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description and is tinted brandPrimary at the iconEmpty
            // size, which replaces GIcon's own default size and colour.
            GIcon(
                iconRes = iconRes,
                contentDescription = null,
                size = GatherDimens.iconEmpty,
                color = c.brandPrimary,
            )
        }

        Text(
            text = title,
            style = GatherTheme.typography.heading,
            color = c.textPrimary,
            textAlign = TextAlign.Center,
        )

        if (subtitle != null) {
            Text(
                text = subtitle,
                style = GatherTheme.typography.sub,
                color = c.textSecondary,
                textAlign = TextAlign.Center,
            )
        }

        // The button column is added only when at least one action exists.
        if (primaryAction != null || secondaryAction != null) {
            // The width is capped at 240dp, and each button fills that width, so a primary and a
            // secondary button come out the same width.
            Column(
                modifier = Modifier.widthIn(max = 240.dp),
                verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
                horizontalAlignment = Alignment.Start,
            ) {
                if (primaryAction != null) {
                    GButton(
                        label = primaryAction.label,
                        onClick = primaryAction.onClick,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The secondary button sits below the primary one, or is drawn alone when no
                // primary action resolved.
                if (secondaryAction != null) {
                    GButton(
                        label = secondaryAction.label,
                        onClick = secondaryAction.onClick,
                        style = GButtonStyle.Secondary,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Previews the component at 320dp wide on a white background, inside the theme.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF, widthDp = 320)
@Composable
private fun GEmptyStatePreview() {
    GatherTheme {
    }
}
