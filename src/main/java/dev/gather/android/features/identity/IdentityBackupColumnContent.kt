package dev.gather.android.features.identity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * Card body of the backup step: shows the mnemonic and keeps the continue button
 * disabled until the user confirms the words were written down.
 */
@Composable
internal fun ColumnScope.IdentityBackupColumnContent(
    colors: GatherColors,
    mnemonic: String,
    uuid: String,
    onConfirmed: () -> Unit,
    checkedDelegate: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.S3)) {
        Text(
            "备份你的身份密钥",
            color = colors.textPrimary,
            style = GatherTheme.typography.title,
        )
        Text(
            "抄写下面 24 个词。它是换机 / 重装后恢复身份的唯一凭证；私钥只存在本机安全区。",
            color = colors.textSecondary,
            style = GatherTheme.typography.sub,
        )
        // Monospace keeps the words evenly spaced. The test tag lets UI tests read the shown
        // mnemonic.
        Text(
            mnemonic,
            modifier = Modifier
                .fillMaxWidth()
                .clip(GatherTheme.shapes.sm)
                .background(colors.surfaceMuted)
                .padding(GatherDimens.S3)
                .testTag("gather.identity.mnemonic"),
            color = colors.textPrimary,
            style = GatherTheme.typography.body.copy(fontFamily = FontFamily.Monospace),
        )
        // A blank uuid drops the line entirely rather than showing an empty label.
        if (uuid.isNotBlank()) {
            Text(
                "UUID：$uuid",
                color = colors.textTertiary,
                style = GatherTheme.typography.mini,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label the leftover width so long text wraps while the switch
            // stays at the right edge.
            Text(
                "我已安全抄写助记词",
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                style = GatherTheme.typography.body,
            )
            // The switch writes straight into the shared state, and that one value also gates the
            // continue button below.
            Switch(
                checked = checkedDelegate.value,
                onCheckedChange = { checkedDelegate.value = it },
                modifier = Modifier.testTag("gather.identity.backedUp"),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colors.brandOnPrimary,
                    checkedTrackColor = colors.brandPrimary,
                ),
            )
        }
        // Enabled only while the switch is on. The state comes from the caller, so the caller
        // decides how long the confirmation lasts and can reset it.
        GButton(
            "我已备份，设置资料",
            onConfirmed,
            Modifier.testTag("gather.identity.backup.continue"),
            enabled = checkedDelegate.value,
            fullWidth = true,
        )
    }
}
