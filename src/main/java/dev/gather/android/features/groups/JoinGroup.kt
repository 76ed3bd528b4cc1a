package dev.gather.android.features.groups

import androidx.compose.runtime.MutableState
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession

/** 通过邀请链接直接加入。 */
internal suspend fun joinGroup(
    session: AppSession?,
    link: InviteLinkDto,
    inviteUrl: (InviteLinkDto) -> String,
    onJoined: () -> Unit,
    statusState: MutableState<String?>,
    errorState: MutableState<String?>,
    joiningState: MutableState<Boolean>,
) {
    runCatching {
        // The session receives the URL built from the link rather than the link itself.
        session?.joinServer(inviteUrl(link))
    }.onSuccess {
        onJoined()
    }.onFailure { error ->
        statusState.value = null
        errorState.value = (error as? RpcError)?.userMessage ?: "加入失败"
    }
    // Cleared after either outcome of the join.
    joiningState.value = false
}
