/*
 * Draws the app's bottom tab bar as one composable that reads the current [TabKey] from its caller
 * and reports taps back through callbacks, holding no state of its own. Each tap fires haptic
 * feedback, then calls [onSelect] or [onReselect] depending on whether the tapped tab equals
 * `selected`. The caller must pass the new key back in as `selected` for the highlight to move. A
 * preview at the end renders the bar in light and dark modes.
 */
package dev.gather.android.designsystem.components

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.navigation.TabKey

/**
 * Custom bottom navigation with one tab per [TabKey] entry.
 *
 *   - `borderDefault` hairline on top.
 *   - Active tab uses `colors.brandActiveTab`; inactive uses
 *     `colors.textSecondary`.
 *   - `badges: Map<TabKey, String>` overlays small pills on the top-right
 *     of the icon; blank values are not shown.
 *   - `Modifier.selectable(role = Role.Tab)` gives single-selection
 *     semantics for accessibility services.
 *   - Bottom inset is padded with `WindowInsets.navigationBars`.
 *
 * Every interaction (initial select OR re-press of the active tab) fires
 * `HapticFeedbackType.LongPress` first, then routes to [onSelect] /
 * [onReselect].
 */
@Composable
fun GBottomBar(
    selected: TabKey,
    onSelect: (TabKey) -> Unit,
    modifier: Modifier = Modifier,
    badges: Map<TabKey, String> = emptyMap(),
    onReselect: ((TabKey) -> Unit)? = null,
) {
    // Theme colors and the haptic handle are read once per composition here, and every tab's click
    // lambda captures this same `haptic`.
    val colors = GatherTheme.colors
    val haptic = LocalHapticFeedback.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.tabbarBg),
    ) {
        HorizontalDivider(
            thickness = GatherDimens.hairline,
            color = colors.borderDefault,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(GatherDimens.tabbar),
        ) {
            // Tab order and tab count come straight from the declaration order of
            // `TabKey.entries`, so reordering or adding enum entries changes the bar with no edit
            // here.
            TabKey.entries.forEach { tab ->
                val isActive = tab == selected
                // Both the icon and the label use this one `tint`, so active and inactive tabs
                // always change color together.
                val tint = if (isActive) colors.brandActiveTab else colors.textSecondary
                // `weight(1f)` on every tab splits the row width evenly, and `fillMaxHeight` makes
                // the whole bar-height column the touch target rather than just the icon.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(
                            selected = isActive,
                            role = Role.Tab,
                            onClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                if (isActive) onReselect?.invoke(tab) else onSelect(tab)
                            },
                        )
                        .testTag(tab.testTag),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The Box stacks the badge over the icon so the badge does not push the label
                    // down.
                    Box {
                        // The content description is null. The title text below is the only label
                        // the tab's content supplies.
                        GIcon(
                            icon = tab.icon,
                            contentDescription = null,
                            size = GatherDimens.iconTab,
                            tint = tint,
                        )
                        // A missing key and a blank value both give null and draw no badge. For
                        // example, "3" shows a pill, while "" or " " shows nothing.
                        val badge = badges[tab]?.takeIf { it.isNotBlank() }
                        if (badge != null) {
                            // The 12.dp start and bottom padding is part of the aligned badge
                            // node. It shifts the pill inward from the TopEnd corner of the icon's
                            // Box.
                            GBadge(
                                text = badge,
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(start = 12.dp, bottom = 12.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = tab.title,
                        style = GatherTheme.typography.mini,
                        color = tint,
                        maxLines = 1,
                    )
                }
            }
        }
        // The spacer sits inside the backgrounded Column, so `tabbarBg` also fills the system
        // navigation-bar area.
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
}

/**
 * The Friends badge "3" exercises the badge path. Because `onReselect` is left null, pressing Home
 * again only vibrates.
 */
@Preview(name = "GBottomBar • HOME selected", showBackground = true)
@Preview(name = "GBottomBar • HOME selected • dark", showBackground = true, uiMode = Configuration.UI_MODE_NIGHT_YES)
@Composable
private fun GBottomBarPreview() = GatherTheme {
    GBottomBar(
        selected = TabKey.Home,
        onSelect = {},
        badges = mapOf(TabKey.Friends to "3"),
    )
}
