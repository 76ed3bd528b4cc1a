/*
 * Wraps GListRow as a settings or navigation row inside a card, adding an optional trailing
 * chevron and a hairline divider under the row. Each newer parameter (headline, meta,
 * trailingContent, showChevron, showDivider) defaults to its older counterpart, so callers may use
 * either name, and the newer one wins when both are given.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * 卡片内的设置 / 导航行：[GListRow] 加可选的右箭头与行下分隔线（默认显示，
 * 最后一行传 false）。调用方的其他写法：headline / meta / trailingContent /
 * showChevron / showDivider。[onClick] 在最后，可作尾随 lambda。
 */
@Composable
fun GCell(
    title: String = "",
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    chevron: Boolean = false,
    divider: Boolean = true,
    headline: String = title,
    meta: String? = subtitle,
    trailingContent: (@Composable () -> Unit)? = trailing,
    showChevron: Boolean = chevron,
    showDivider: Boolean = divider,
    onClick: (() -> Unit)? = null,
) {
    Column(modifier) {
        // When there is neither trailing content nor a chevron, trailing is passed as null, so
        // GListRow invokes nothing at the row end.
        GListRow(
            title = headline,
            subtitle = meta,
            trailing = if (trailingContent == null && !showChevron) null else {
                {
                    // The caller's trailing content and the chevron share one vertically centred
                    // Row, with the content placed before the chevron.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        trailingContent?.invoke()
                        if (showChevron) {
                            Icon(
                                Icons.Outlined.ChevronRight,
                                contentDescription = null,
                                modifier = Modifier.size(GatherDimens.iconMd),
                                tint = GatherTheme.colors.textTertiary,
                            )
                        }
                    }
                }
            },
            onClick = onClick,
        )
        // The divider is inset by s4 on the start side, which matches GListRow's s4 horizontal
        // padding.
        if (showDivider) GHairlineDivider(Modifier.padding(start = GatherDimens.s4))
    }
}
