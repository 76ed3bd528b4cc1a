package dev.gather.android.designsystem.components

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** 只含一个图标的按钮（48dp 触控区）；[contentDescription] 是按钮的无障碍标签。 */
@Composable
fun GIconButton(
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // The semantics label is attached only when a description is given; with null, the caller's
    // modifier is passed through unchanged.
    IconButton(
        onClick = onClick,
        modifier = if (contentDescription != null) modifier.semantics { this.contentDescription = contentDescription } else modifier,
    ) { icon() }
}
