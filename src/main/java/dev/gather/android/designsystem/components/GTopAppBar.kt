/*
 * Draws a top bar as a column: a status-bar spacer, then one of two content layouts, then an
 * optional hairline divider. Alias parameters are merged first. The first non-null back callback
 * is used and is dropped when showBack or showLeading is false. Either centered flag picks the
 * centered layout, and either large flag picks the display title style. The centered layout stacks
 * its parts in a Box so the title centers on the full width, while the default layout places them
 * side by side in a Row.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import dev.gather.android.R
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * 顶部导航栏。默认左对齐（左插槽为返回键）；`centered = true` 时标题居中。
 * 扩展插槽 [actions] 位于顶栏右侧。
 */
@Composable
fun GTopAppBar(
    title: String,
    modifier: Modifier? = Modifier,
    subtitle: String? = null,
    centered: Boolean = false,
    showDivider: Boolean = true,
    onBackClick: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    // 调用方的其他写法：返回回调、是否显示返回键、标题居中、大标题
    onBack: (() -> Unit)? = null,
    onBackTap: (() -> Unit)? = null,
    onLeading: (() -> Unit)? = null,
    showBack: Boolean = true,
    showLeading: Boolean = true,
    centerTitle: Boolean = false,
    large: Boolean = false,
    largeTitle: Boolean = false,
) {
    // 返回键需要回调；showBack / showLeading 为 false 时隐藏
    val onBackClick = (onBackClick ?: onBack ?: onBackTap ?: onLeading).takeIf { showBack && showLeading }
    // The two flags are OR-ed, so either alias turns centering on and neither can turn it off once
    // the other is true.
    val centered = centered || centerTitle
    // Only the title style changes; the subtitle always uses the mini style.
    val titleStyle = if (large || largeTitle) GatherTheme.typography.display else GatherTheme.typography.title
    val colors = GatherTheme.colors
    // A null modifier falls back to a bare Modifier, and the caller's modifier is applied before
    // fillMaxWidth and the nav background.
    Column(modifier = (modifier ?: Modifier).fillMaxWidth().background(colors.nav)) {
        // The spacer is as tall as the status bar inset, so the nav background reaches behind the
        // status bar while the content starts below it.
        Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
        if (centered) {
            // heightIn with only a minimum lets a subtitle or the display style make the bar
            // taller, but it never drops below the navbar height.
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = GatherDimens.navbar).padding(horizontal = GatherDimens.s3),
                contentAlignment = Alignment.Center,
            ) {
                // 返回键固定在最左；标题基于 Box 居中，不被返回键/右侧 actions 挤动
                if (onBackClick != null) {
                    // Aligned to the start edge inside the Box, the button overlays the centered
                    // title instead of taking width from it.
                    IconButton(
                        onClick = onBackClick,
                        modifier = Modifier.align(Alignment.CenterStart).size(GatherDimens.touch),
                    ) {
                        GIcon(
                            R.drawable.ic_content_chevron_left,
                            "返回",
                            size = GatherDimens.iconLg,
                            tint = colors.textPrimary,
                        )
                    }
                }
                // The column takes the Box's center alignment, so the title and subtitle center
                // against the full bar width, not the space between button and actions.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        title,
                        color = colors.textPrimary,
                        style = titleStyle,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                    // A null subtitle emits no second Text, so the bar keeps only the title line.
                    subtitle?.let {
                        Text(it, color = colors.textSecondary, style = GatherTheme.typography.mini, textAlign = TextAlign.Center, maxLines = 1)
                    }
                }
                // Actions are pinned to the end edge, and an empty actions lambda leaves this Row
                // with no size.
                Row(modifier = Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically) {
                    actions()
                }
            }
        } else {
            // Here all parts share one Row, so the back button, title and actions sit side by
            // side.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = GatherDimens.navbar).padding(horizontal = GatherDimens.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onBackClick != null) {
                    IconButton(onClick = onBackClick, modifier = Modifier.size(GatherDimens.touch)) {
                        GIcon(
                            R.drawable.ic_content_chevron_left,
                            "返回",
                            size = GatherDimens.iconLg,
                            tint = colors.textPrimary,
                        )
                    }
                }
                // weight(1f) gives the title column whatever width remains after the button and
                // actions, which pushes the actions to the end. Without a back button, a small s1
                // start inset replaces it.
                Column(
                    modifier = Modifier.weight(1f).padding(start = if (onBackClick == null) GatherDimens.s1 else 0.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        title,
                        color = colors.textPrimary,
                        style = titleStyle,
                        textAlign = TextAlign.Start,
                        maxLines = 1,
                    )
                    subtitle?.let { Text(it, color = colors.textSecondary, style = GatherTheme.typography.mini, maxLines = 1) }
                }
                // The unweighted actions Row is measured before the weighted title column, so the
                // actions keep their full width and a long title is the part that gets squeezed.
                Row(verticalAlignment = Alignment.CenterVertically) { actions() }
            }
        }
        // The divider sits under both layouts inside the nav-coloured column.
        if (showDivider) HorizontalDivider(thickness = GatherDimens.hairline, color = colors.borderDefault)
    }
}

@Preview(showBackground = true)
@Composable
private fun GTopAppBarPreview() = GatherTheme {
    // Passing onBackClick shows the default start-aligned layout with the back button and divider.
    GTopAppBar(title = "活动详情", onBackClick = {})
}
