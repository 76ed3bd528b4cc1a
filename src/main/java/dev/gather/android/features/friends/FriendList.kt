package dev.gather.android.features.friends

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import dev.gather.android.features.connection.ConnectionCoordinator
import dev.gather.android.features.connection.ConnectionViewUi
import dev.gather.android.model.GlobalProfileDto

import kotlinx.coroutines.CoroutineScope

/**
 * busyPeer holds at most one id, so at most one friend row shows busy at a time. A null profile or
 * an empty phone ciphertext hides calling for every row.
 */
internal fun friendList(
    friends: List<ConnectionViewUi>,
    profile: GlobalProfileDto?,
    context: Context,
    scope: CoroutineScope,
    coordinator: ConnectionCoordinator,
    busyPeer: MutableState<String?>,
    actionError: MutableState<String?>,
): @Composable () -> Unit = {
    friends.forEachIndexed { idx, friend ->
        FriendRow(
            friend = friend,
            busy = busyPeer.value == friend.peerUserId,
            // Calling is only offered once our own profile holds an encrypted phone number.
            callAvailable = profile?.phoneCiphertext?.isNotEmpty() == true,
            onCallTap = { call(actionError, context, friend.peerPhone) },
            onRevokeTap = { revoke(scope, busyPeer, actionError, coordinator, friend) },
            onAcceptRestored = { restore(scope, busyPeer, actionError, coordinator, friend) },
        )
        if (idx < friends.lastIndex) FriendDivider()
    }
}
