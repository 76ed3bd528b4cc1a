package dev.gather.android.features.groups

import androidx.compose.runtime.MutableState
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession

internal suspend fun joinServerRequest(
    link: InviteLinkDto,
    session: AppSession?,
    preview: ServerInfoDto?,
    onJoined: () -> Unit,
    membership: MutableState<MembershipDto?>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    joining: MutableState<Boolean>,
) {
    // A blank invite id skips the invite call: the server is adopted straight from the link and
    // preview, keeping the current membership.
    if (link.inviteId.isBlank()) {
        session?.adoptJoinedServer(link.serverId, link.endpoint, preview, membership.value)
        onJoined()
        joining.value = false
        return
    }
    // A null session makes the call a no-op that still succeeds, so onJoined runs. Every path
    // resets joining.
    runCatching {
        session?.joinServer(inviteUrl(link))
    }.onSuccess {
        onJoined()
        joining.value = false
    }.onFailure { failure ->
        status.value = null
        // Only RpcError carries a user message; any other failure shows the generic text.
        error.value = (failure as? RpcError)?.userMessage ?: "加入失败"
        joining.value = false
    }
}
