package dev.gather.android.features.groups

import androidx.compose.runtime.MutableState
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.JoinApplicationDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession

/** 提交入群申请，成功后记录待审批的加入。 */
internal suspend fun submitJoinApplication(
    session: AppSession?,
    link: InviteLinkDto,
    applicationMessageState: MutableState<String>,
    preview: ServerInfoDto,
    membershipState: MutableState<MembershipDto?>,
    applicationState: MutableState<JoinApplicationDto?>,
    statusState: MutableState<String?>,
    errorState: MutableState<String?>,
    applyingState: MutableState<Boolean>,
) {
    // runCatching also catches cancellation, so every error thrown by the request lands in the
    // failure branch.
    runCatching {
        session?.applyToJoin(
            serverId = link.serverId,
            endpoint = link.endpoint,
            inviteId = link.inviteId,
            message = applicationMessageState.value.trim(),
        )
    }.onSuccess { result ->
        membershipState.value = result?.first
        applicationState.value = result?.second
        // The pending join is recorded only after the request succeeds, using the preview's name.
        session?.rememberPendingJoin(link.serverId, link.endpoint, preview.name)
        statusState.value = "申请已提交，等待持有者 / 组织者审批"
    }.onFailure { error ->
        statusState.value = null
        // Only an RpcError supplies a user-facing message; any other error shows the generic text.
        errorState.value = (error as? RpcError)?.userMessage ?: "提交申请失败"
    }
    // Cleared after either outcome.
    applyingState.value = false
}
