/*
 * Lays out one row: an optional leading slot, a title and optional subtitle that take the
 * remaining width, and an optional trailing slot. The row is clickable only when onClick is set.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * 列表行：可选前置插槽（头像等）、标题 + 可选副标题、可选尾部插槽。
 * [onClick] 非 null 时整行可点。
 */
@Composable
fun GListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = GatherTheme.colors
    // clickable comes before heightIn and padding, so the touch area covers the whole padded row,
    // which is at least GatherDimens.row tall.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = GatherDimens.row)
            .padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s3),
        horizontalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        // weight(1f) gives the text column all the width the leading and trailing slots leave
        // over.
        Column(Modifier.weight(1f)) {
            // The title is capped at one line, while the subtitle has no line limit and wraps.
            Text(title, style = GatherTheme.typography.body, color = colors.textPrimary, maxLines = 1)
            subtitle?.let { Text(it, style = GatherTheme.typography.sub, color = colors.textSecondary) }
        }
        trailing?.invoke()
    }
}
