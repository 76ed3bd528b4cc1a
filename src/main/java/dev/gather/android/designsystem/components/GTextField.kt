/*
 * A Compose text input that lays out an optional label, a frame holding a placeholder and a
 * BasicTextField, optional supporting text and, for the flat variant, an underline divider. The
 * caller holds the text: edits only go out through the chosen change callback, and the field shows
 * whatever value it is given. One remembered interaction source is shared with BasicTextField so
 * focus can be read back and used to tint the boxed border. The variant and the padding arguments
 * together decide where padding sits and whether a divider is drawn.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

@Composable
fun GTextField(
    value: String,
    onValueChange: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    error: String? = null,
    helper: String? = null,
    variant: GTextFieldVariant = GTextFieldVariant.Flat,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    horizontalPadding: Dp = 0.dp,
    verticalPadding: Dp? = null,
    showDivider: Boolean = true,
    // Other names callers use. No clear button is drawn; clearable only says so. fillWidth = false
    // leaves the width to the caller's modifier (e.g. a weight in a Row).
    onChange: ((String) -> Unit)? = null,
    helperText: String? = null,
    clearable: Boolean = false,
    fillWidth: Boolean = true,
) {
    // A non-null onChange takes over completely, so if both callbacks are passed only onChange
    // receives edits.
    val onValueChange = onChange ?: onValueChange
    // helper wins when both helper and helperText are given.
    val helper = helper ?: helperText
    val colors = GatherTheme.colors
    // Remembered so the same source survives recomposition and is the one passed to BasicTextField
    // below; otherwise collectIsFocusedAsState would never see its focus events.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()

    val boxShape = GatherTheme.shapes.md

    // An error outranks focus, so a focused field with an error still shows the danger color. Only
    // the boxed variant draws this border.
    val borderColor = when {
        error != null -> colors.statusDanger
        focused -> colors.borderFocus
        else -> colors.borderDefault
    }

    val containerModifier = when (variant) {
        GTextFieldVariant.Boxed -> Modifier
            .fillMaxWidth()
            .clip(boxShape)
            .background(color = colors.input)
            .border(width = GatherDimens.border, color = borderColor, shape = boxShape)
            .padding(horizontal = GatherDimens.s3, vertical = GatherDimens.s3)

        // Custom outer padding replaces the default vertical padding of the flat variant
        GTextFieldVariant.Flat -> Modifier
            .fillMaxWidth()
            .then(
                if (horizontalPadding > 0.dp || verticalPadding != null) {
                    // When custom padding is set, the inner Column applies it instead and the
                    // default s2 vertical padding is dropped. For example, horizontalPadding =
                    // 16.dp with verticalPadding null gives 16dp on each side and 0dp top and
                    // bottom.
                    Modifier
                } else {
                    Modifier.padding(vertical = GatherDimens.s2)
                }
            )
    }

    // With fillWidth false the outer modifier is left as is, so width comes entirely from the
    // caller.
    Column(modifier = if (fillWidth) modifier.fillMaxWidth() else modifier) {
        Column(
            modifier = if (variant == GTextFieldVariant.Flat &&
                (horizontalPadding > 0.dp || verticalPadding != null)
            ) {
                // Same condition as the flat branch above, so padding is applied either here or
                // there, never in both places.
                Modifier.padding(horizontal = horizontalPadding, vertical = verticalPadding ?: 0.dp)
            } else {
                Modifier
            },
        ) {
            if (label != null) {
                Text(
                    text = label,
                    style = GatherTheme.typography.sub,
                    color = colors.textSecondary,
                    modifier = Modifier.padding(bottom = GatherDimens.s1),
                )
            }

            // The minimum height keeps an empty single-line field at control height.
            Box(
                modifier = containerModifier.heightIn(min = GatherDimens.controlHeight),
            ) {
                val textStyle: TextStyle = GatherTheme.typography.body.copy(
                    color = if (enabled) colors.textPrimary else colors.textTertiary,
                )

                // The placeholder sits under BasicTextField in the same Box, both at the top
                // start, and disappears once value is non-empty. Its color does not change with
                // enabled.
                if (value.isEmpty() && placeholder != null) {
                    Text(
                        text = placeholder,
                        style = GatherTheme.typography.body,
                        color = colors.textTertiary,
                    )
                }

                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    textStyle = textStyle,
                    keyboardOptions = keyboardOptions,
                    singleLine = singleLine,
                    maxLines = maxLines,
                    minLines = minLines,
                    interactionSource = interactionSource,
                    cursorBrush = SolidColor(colors.brandPrimary),
                )
            }

            // An error replaces the helper text rather than appearing alongside it.
            val supportingText = error ?: helper
            if (supportingText != null) {
                Text(
                    text = supportingText,
                    style = GatherTheme.typography.mini,
                    color = if (error != null) colors.statusDanger else colors.textSecondary,
                    modifier = Modifier.padding(top = GatherDimens.s1),
                )
            }
        }

        // Placed in the outer Column, so the divider spans the full width and ignores
        // horizontalPadding.
        if (variant == GTextFieldVariant.Flat && showDivider) {
            HorizontalDivider(
                thickness = GatherDimens.hairline,
                color = colors.borderDefault,
            )
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFAF7F0)
@Composable
private fun GTextFieldPreview() {
    GatherTheme {
        Column(modifier = Modifier.padding(16.dp)) {
            GTextField(value = "", onValueChange = {}, label = "昵称", placeholder = "显示名")
        }
    }
}
