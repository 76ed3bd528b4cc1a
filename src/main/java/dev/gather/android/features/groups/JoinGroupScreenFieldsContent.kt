package dev.gather.android.features.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import dev.gather.android.designsystem.components.GTextField
import dev.gather.android.designsystem.theme.GatherDimens

/**
 * Hoisted form for joining by explicit IDs; the caller owns all three values and the busy flag, so
 * every edit lands in caller state.
 */
@Composable
private fun ColumnScope.JoinGroupInviteFields(
    serverId: MutableState<String>,
    inviteId: MutableState<String>,
    endpoint: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Every field is disabled while busy is true, so values cannot change mid-request.
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.S3)) {
        // Test tags like "join.serverId" are selectors for UI tests; renaming them breaks those
        // lookups.
        GTextField(
            value = serverId.value,
            onValueChange = { serverId.value = it },
            modifier = Modifier.testTag("join.serverId"),
            label = "小组 ID",
            placeholder = "gather-server-1",
            enabled = !busy.value,
        )
        GTextField(
            value = inviteId.value,
            onValueChange = { inviteId.value = it },
            modifier = Modifier.testTag("join.inviteId"),
            label = "邀请 ID（审批模式可留空）",
            placeholder = "inv-...",
            enabled = !busy.value,
        )
        // The Uri keyboard type only changes the soft keyboard layout; the text is not validated
        // here.
        GTextField(
            value = endpoint.value,
            onValueChange = { endpoint.value = it },
            modifier = Modifier.testTag("join.endpoint"),
            label = "服务器地址（可选）",
            placeholder = "http://server.example:8080/server",
            enabled = !busy.value,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
    }
}
