package dev.gather.android.features.friends

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.gather.android.designsystem.theme.GatherTheme

// 好友页 TextButton 的按钮文字
private val lambda1: @Composable() (RowScope.() -> Unit) = { Text(text = "忽略", color = GatherTheme.colors.textSecondary, style = GatherTheme.typography.sub) }

/**
 * Uses the smaller mini style, unlike the ignore label's sub style.
 */
private val lambda2: @Composable() (RowScope.() -> Unit) = { Text(text = "恢复授权", color = GatherTheme.colors.brandInk, style = GatherTheme.typography.mini) }

/**
 * Revoke uses the danger color, so it stands apart from the brand-ink restore label.
 */
private val lambda3: @Composable() (RowScope.() -> Unit) = { Text(text = "撤销授权", color = GatherTheme.colors.statusDanger, style = GatherTheme.typography.mini) }
