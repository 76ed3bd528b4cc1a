package dev.gather.android.features.scan

import androidx.compose.runtime.MutableState
import dev.gather.android.features.connection.ConnectionStatus
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession

internal suspend fun requestFaceToFace(
    session: AppSession,
    user: ScanPhase.User,
    friendSent: MutableState<Boolean>,
    phase: MutableState<ScanPhase>,
    friendError: MutableState<String>,
    friendBusy: MutableState<Boolean>,
) {
    // A thrown error is turned into friendError instead of propagating. RpcError.userMessage is
    // preferred, then the exception message, then a fixed fallback.
    runCatching {
        session.connectionCoordinator.prepareFaceToFace(
            toUserId = user.userId,
            toPublicKey = user.publicKey,
            verificationSubtitle = "当面扫码",
        )
    }.onSuccess {
        // phase is rewritten only while it is still a User. Otherwise friendSent changes alone.
        friendSent.value = true
        (phase.value as? ScanPhase.User)?.let { phase.value = it.copy(connectionStatus = ConnectionStatus.Outgoing) }
    }.onFailure { error ->
        friendError.value = (error as? RpcError)?.userMessage ?: (error.message ?: "好友请求失败")
    }
    // This runs on both paths, so friendBusy never stays true.
    friendBusy.value = false
}
