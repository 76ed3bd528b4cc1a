package dev.gather.android.features.friends

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import dev.gather.android.features.connection.ConnectionCoordinator
import dev.gather.android.features.connection.ConnectionViewUi

import kotlinx.coroutines.CoroutineScope

/**
 * Ignoring only adds the peer id to the ignored set and never calls the coordinator. A row shows
 * busy only while busyPeer equals its peer id.
 */
internal fun incomingList(
    visibleIncoming: List<ConnectionViewUi>,
    scope: CoroutineScope,
    coordinator: ConnectionCoordinator,
    busyPeer: MutableState<String?>,
    actionError: MutableState<String?>,
    ignored: MutableState<Set<String>>,
): @Composable () -> Unit = {
    visibleIncoming.forEachIndexed { idx, req ->
        IncomingRow(
            request = req,
            busy = busyPeer.value == req.peerUserId,
            onAccept = { accept(scope, busyPeer, actionError, coordinator, req) },
            onIgnore = { ignored.value = ignored.value + req.peerUserId },
        )
        // Dividers go only between rows, so three requests get two dividers and an empty list gets
        // none.
        if (idx < visibleIncoming.lastIndex) FriendDivider()
    }
}
