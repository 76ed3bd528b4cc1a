/*
 * Renders a multi-line text input by forwarding to GTextField with singleLine off and maxLines
 * unbounded, after resolving alias parameters. A non-null onChange takes precedence over
 * onValueChange. rows defaults to minLines and is what actually sets the minimum line count.
 * horizontalPadding defaults to gHorizontalPadding. A preview shows three instances, each holding
 * its own remembered text.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * Multi-line text field — wrapper around [GTextField] with the `singleLine` flag
 * off and `minLines = 3` by default.
 */
@Composable
fun GTextArea(
    value: String,
    onValueChange: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    supportingText: String? = null,
    errorText: String? = null,
    variant: GTextFieldVariant = GTextFieldVariant.Flat,
    enabled: Boolean = true,
    minLines: Int = 3,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    gHorizontalPadding: Dp = 0.dp,
    gFixedWidth: Dp? = null,
    gVisible: Boolean = true,
    // Other names callers use: onChange, rows (= minLines), horizontalPadding, topPadding.
    // autoFocus is only ever passed as false, so nothing requests focus.
    onChange: ((String) -> Unit)? = null,
    rows: Int = minLines,
    horizontalPadding: Dp = gHorizontalPadding,
    topPadding: Dp = 0.dp,
    autoFocus: Boolean = false,
) {
    // gVisible = false draws nothing; gFixedWidth pins the width.
    if (!gVisible) return
    // Because rows is evaluated from minLines, passing only minLines=4 yields 4 lines, while
    // passing rows=5 with minLines=4 yields 5. The modifier gets top padding first, then the fixed
    // width if one is set. fillWidth is true only when gFixedWidth is null, so setting
    // gFixedWidth=200.dp both pins the width and turns fillWidth off.
    GTextField(
        value = value,
        onValueChange = onChange ?: onValueChange,
        modifier = modifier.padding(top = topPadding).then(if (gFixedWidth != null) Modifier.width(gFixedWidth) else Modifier),
        label = label,
        placeholder = placeholder,
        helper = supportingText,
        error = errorText,
        variant = variant,
        enabled = enabled,
        singleLine = false,
        minLines = rows,
        maxLines = Int.MAX_VALUE,
        keyboardOptions = keyboardOptions,
        horizontalPadding = horizontalPadding,
        fillWidth = gFixedWidth == null,
    )
}

/**
 * The preview is rendered 380dp wide so the stacked fields show at a typical phone width.
 */
@Preview(showBackground = true, widthDp = 380)
@Composable
private fun GTextAreaPreview() {
    GatherTheme {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Each value is held in remember'd state and written back by its lambda, so the
            // preview fields stay editable across recompositions.
            var comment by remember { mutableStateOf("Bring the demo arch?") }
            var bio by remember { mutableStateOf("") }
            var feedback by remember { mutableStateOf("Coffee chat was great.") }

            // Passing minLines = 3 explicitly gives the same result as the default.
            GTextArea(
                value = comment,
                onValueChange = { comment = it },
                label = "Comment",
                placeholder = "Leave a note…",
                variant = GTextFieldVariant.Flat,
                minLines = 3,
            )
            // This field starts empty and sets minLines = 4, so it shows four blank lines under
            // the supporting text.
            GTextArea(
                value = bio,
                onValueChange = { bio = it },
                label = "Bio",
                supportingText = "Tell us about yourself.",
                variant = GTextFieldVariant.Flat,
                minLines = 4,
            )
            // This field omits minLines, so rows falls back to 3; it is the only one using the
            // Boxed variant.
            GTextArea(
                value = feedback,
                onValueChange = { feedback = it },
                label = "Feedback",
                supportingText = "Submitted",
                variant = GTextFieldVariant.Boxed,
            )
        }
    }
}
