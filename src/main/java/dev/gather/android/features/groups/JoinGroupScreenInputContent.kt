package dev.gather.android.features.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.gather.android.designsystem.components.GTextArea
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.ServerInfoDto

/**
 * Free-text field for a pasted invite link; preview, info and error belong to the caller and are
 * reset here.
 */
@Composable
private fun ColumnScope.JoinGroupLinkInput(
    value: MutableState<String>,
    busy: MutableState<Boolean>,
    previewLink: MutableState<InviteLinkDto?>,
    info: MutableState<ServerInfoDto?>,
    error: MutableState<String?>,
) {
    // Input is locked while busy so the link cannot change under an in-flight request.
    GTextArea(
        value = value.value,
        onValueChange = { v ->
            value.value = v
            // Editing the link invalidates any earlier preview and error
            previewLink.value = null
            info.value = null
            error.value = null
        },
        modifier = Modifier.testTag("gather.join.input"),
        placeholder = "gather://join?server=...&invite=...",
        enabled = !busy.value,
        rows = 5,
        horizontalPadding = GatherDimens.S4,
        topPadding = GatherDimens.S3,
        autoFocus = false,
    )
}
