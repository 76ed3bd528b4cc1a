package dev.gather.android.features.checkin

import androidx.compose.runtime.MutableState
import dev.gather.android.features.connection.ConnectionCoordinator
import dev.gather.android.features.connection.ConnectionStatus
import dev.gather.android.networking.RpcError

// Sends a co-presence friend request to a checked-in peer and records the outcome in the screen state.
private suspend fun addFriend(
    connectionCoordinator: ConnectionCoordinator,
    peerUserId: String,
    row: CheckinPeerRow,
    coordinator: CheckinCoordinator,
    key: String,
    friendStatesState: MutableState<Map<String, ConnectionStatus>>,
    friendErrorState: MutableState<String?>,
    friendBusyKeyState: MutableState<String?>,
) {
        // runCatching also catches CancellationException, so a cancelled request ends up in
        // onFailure and sets an error.
        runCatching {
            connectionCoordinator.prepareCoPresence(
                peerUserId = peerUserId,
                peerPublicKey = row.userPublicKey,
                activityId = coordinator.activity.activityId,
                connectionTokenHash = coordinator.connectionTokenHash ?: ByteArray(0),
                proof = row.proof,
                activityTitle = "${coordinator.activity.title} · 同场",
            )
        }.onSuccess {
            // The map is replaced rather than mutated, so Compose sees the change. Other keys stay
            // untouched.
            friendStatesState.value = friendStatesState.value + (key to ConnectionStatus.Outgoing)
        }.onFailure { error ->
            friendErrorState.value = (error as? RpcError)?.userMessage ?: error.message ?: "好友请求失败"
        }
        // Cleared after both success and failure.
        friendBusyKeyState.value = null
    }
