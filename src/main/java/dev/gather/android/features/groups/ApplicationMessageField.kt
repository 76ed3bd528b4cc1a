package dev.gather.android.features.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.gather.android.designsystem.components.GTextArea

/**
 * Holds no state of its own; text and the busy flag live in the caller's MutableStates.
 */
internal class ApplicationMessageField(
    private val applicationMessage: MutableState<String>,
    private val applying: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // Input is cut to 500 UTF-16 units on every change, so a longer paste is truncated rather
        // than rejected. The field is locked while applying is true.
        GTextArea(
            value = applicationMessage.value,
            onValueChange = { applicationMessage.value = it.take(500) },
            modifier = Modifier.testTag("join.applicationMessage"),
            placeholder = "申请留言（可选，最多 500 字）",
            enabled = !applying.value,
            minLines = 4,
        )
    }
}
