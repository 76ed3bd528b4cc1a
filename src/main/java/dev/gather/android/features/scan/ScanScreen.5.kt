package dev.gather.android.features.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * Stateless bar: the caller owns the text and decides when parsing is allowed. onParse is only
 * reachable while enabled is true.
 */
@Composable
private fun ManualBar(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    onParse: () -> Unit,
) {
    val c = GatherTheme.colors
    // The two padding calls add together, giving s3 on the sides, s3 on top and s4 at the bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.scannerNav)
            .padding(
                horizontal = GatherDimens.s3,
                vertical = 0.dp,
            )
            .padding(top = GatherDimens.s3, bottom = GatherDimens.s4),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.s2),
    ) {
        Text(
            text = "手动输入",
            style = GatherTheme.typography.sub,
            color = c.scannerHint,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2),
        ) {
            // weight(1f) gives the input all the width the parse button leaves free. The
            // placeholder and the field share this Box, so the hint sits under the field.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(GatherDimens.controlHeight)
                    .clip(GatherTheme.shapes.md)
                    .background(c.scannerResultBg)
                    .padding(horizontal = GatherDimens.s3, vertical = 0.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Placeholder shown while the field is empty
                if (value.isEmpty()) {
                    // This is drawn before the field, so the field paints over it. It goes away as
                    // soon as value holds any character.
                    Text(
                        text = "粘贴 / 输入二维码内容",
                        style = GatherTheme.typography.sub,
                        color = c.scannerResultTextSecondary,
                    )
                }
                // BasicTextField takes no Material text style, so size, line height and colour are
                // set here. singleLine keeps it within controlHeight.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("scan.manual"),
                    singleLine = true,
                    textStyle = TextStyle(
                        color = c.scannerResultText,
                        fontSize = GatherTheme.typography.sub.fontSize,
                        fontFamily = FontFamily.Default,
                        lineHeight = GatherTheme.typography.sub.lineHeight,
                    ),
                    cursorBrush = SolidColor(c.brandPrimary),
                )
            }
            // While disabled, the click is switched off and the button is dimmed to 45% alpha
            // instead of hidden.
            Box(
                modifier = Modifier
                    .height(GatherDimens.controlHeight)
                    .clip(GatherTheme.shapes.md)
                    .background(
                        if (enabled) c.brandPrimary else c.brandPrimary.copy(alpha = 0.45f),
                    )
                    .clickable(enabled = enabled, onClick = onParse)
                    .testTag("scan.parse")
                    .padding(horizontal = GatherDimens.s4, vertical = 0.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "解析",
                    style = GatherTheme.typography.button,
                    color = c.brandOnPrimary,
                )
            }
        }
    }
}
