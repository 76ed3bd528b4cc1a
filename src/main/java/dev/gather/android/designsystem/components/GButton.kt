/*
 * Renders one design-system button whose look is chosen by a style enum and a size enum, after
 * folding several alternative parameter names into one set of values. The merged flags decide
 * width, height, padding and whether clicks are accepted. A single content lambda, made of an
 * optional icon, an optional spinner and a one-line label, is then placed inside a Material3
 * filled, outlined or text button according to the style. Colours, shapes, typography and
 * dimensions are read from GatherTheme and GatherDimens.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

@Composable
fun GButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: GButtonStyle = GButtonStyle.Primary,
    size: GButtonSize = GButtonSize.Regular,
    loading: Boolean = false,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
    leadingIcon: Painter? = null,
    textStyle: TextStyle? = null,
    // Other names callers use for the same inputs.
    label: String? = null,
    title: String? = null,
    isLoading: Boolean = false,
    isProcessing: Boolean = false,
    isEnabled: Boolean = true,
    isBlock: Boolean = false,
    fillWidth: Boolean = false,
    titleStyle: TextStyle? = null,
) {
    // The label resolves by precedence: label, then title, then text. For example, label "Save"
    // with title "Go" shows "Save", and passing none of the three shows the empty default.
    val text = label ?: title ?: text
    // Any one of the three loading flags turns the spinner on.
    val loading = loading || isLoading || isProcessing
    // Both enable flags must stay true, so either one set to false disables the button.
    val enabled = enabled && isEnabled
    val fullWidth = fullWidth || isBlock || fillWidth
    // When both style inputs are null, the label falls back to the theme's button typography
    // further down.
    val textStyle = textStyle ?: titleStyle
    val colors = GatherTheme.colors
    // Loading also blocks clicks. With enabled true and loading true this is false, so the button
    // shows its disabled colours beside the spinner.
    val effectiveEnabled = enabled && !loading
    // Small and Inline share a 36dp height and differ only in the padding chosen below.
    val height: Dp = when (size) {
        GButtonSize.Regular -> GatherDimens.ControlHeight
        GButtonSize.Small -> 36.dp
        GButtonSize.Inline -> 36.dp
    }
    // Applied after the caller's modifier and before the fixed height, so the caller cannot
    // override the height by passing a height modifier.
    val widthModifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier
    val contentPadding = when (size) {
        GButtonSize.Inline -> PaddingValues(horizontal = 8.dp, vertical = 4.dp)
        GButtonSize.Small -> PaddingValues(horizontal = 12.dp)
        GButtonSize.Regular -> PaddingValues(horizontal = 16.dp)
    }

    // All three styles use this same lambda, so the icon, spinner and label look identical across
    // styles apart from their colours.
    val content: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            // The icon comes before the spinner, and both are shown when an icon is given while
            // loading.
            if (leadingIcon != null) {
                Image(
                    painter = leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.width(18.dp).height(18.dp),
                )
                Spacer(Modifier.width(6.dp))
            }
            if (loading) {
                // The spinner uses the on-brand colour only on the filled Primary container.
                // Secondary and Text use textPrimary, which for Text differs from its
                // link-coloured label.
                CircularProgressIndicator(
                    modifier = Modifier.width(16.dp).height(16.dp),
                    color = if (style == GButtonStyle.Primary) colors.brandOnPrimary else colors.textPrimary,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(6.dp))
            }
            val resolvedStyle = textStyle ?: GatherTheme.typography.button
            // A single line keeps long labels from growing the fixed-height button.
            Text(text = text, maxLines = 1, style = resolvedStyle)
        }
    }

    when (style) {
        // The disabled colours are the brand colours at reduced alpha, so a loading Primary button
        // stays recognisably branded.
        GButtonStyle.Primary -> Button(
            onClick = onClick,
            modifier = modifier.then(widthModifier).height(height),
            enabled = effectiveEnabled,
            shape = GatherTheme.shapes.md,
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.brandPrimary,
                contentColor = colors.brandOnPrimary,
                disabledContainerColor = colors.brandPrimary.copy(alpha = 0.45f),
                disabledContentColor = colors.brandOnPrimary.copy(alpha = 0.72f),
            ),
            contentPadding = contentPadding,
        ) { content() }

        // The border colour is fixed and does not change when the button is disabled. Only the
        // container and content colours switch.
        GButtonStyle.Secondary -> OutlinedButton(
            onClick = onClick,
            modifier = modifier.then(widthModifier).height(height),
            enabled = effectiveEnabled,
            shape = GatherTheme.shapes.md,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = colors.surface,
                contentColor = colors.textPrimary,
                disabledContainerColor = colors.surfaceMuted,
                disabledContentColor = colors.textTertiary,
            ),
            border = BorderStroke(GatherDimens.Border, colors.borderStrong),
            contentPadding = contentPadding,
        ) { content() }

        // No container colour is set, so this style only recolours its content.
        GButtonStyle.Text -> TextButton(
            onClick = onClick,
            modifier = modifier.then(widthModifier).height(height),
            enabled = effectiveEnabled,
            shape = GatherTheme.shapes.md,
            colors = ButtonDefaults.textButtonColors(
                contentColor = colors.textLink,
                disabledContentColor = colors.textTertiary,
            ),
            contentPadding = contentPadding,
        ) { content() }
    }
}

/**
 * The Primary button takes weight 1f, so it fills whatever row width the two Secondary buttons and
 * their spacers leave.
 */
@PreviewGather
@Composable
private fun GButtonPreview() {
    GatherTheme {
        GlassPanel(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GButton(
                    text = "Secondary",
                    onClick = {},
                    style = GButtonStyle.Secondary,
                )
                Spacer(Modifier.width(8.dp))
                GButton(
                    text = "Primary",
                    onClick = {},
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                GButton(
                    text = "⋯",
                    onClick = {},
                    style = GButtonStyle.Secondary,
                )
            }
        }
    }
}
