package dev.gather.android.features.friends

import androidx.compose.runtime.Composable

import dev.gather.android.features.connection.ConnectionViewUi

internal fun outgoingList(outgoing: List<ConnectionViewUi>): @Composable () -> Unit = {
    outgoing.forEachIndexed { idx, req ->
        OutgoingRow(request = req)
        // Dividers go only between rows; a single request gets none.
        if (idx < outgoing.lastIndex) FriendDivider()
    }
}
