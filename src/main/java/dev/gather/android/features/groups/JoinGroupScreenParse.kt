package dev.gather.android.features.groups

import androidx.compose.runtime.MutableState
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.model.JoinApplicationDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession

private suspend fun parseInvite(
    session: AppSession?,
    onJoined: () -> Unit,
    busyState: MutableState<Boolean>,
    manualEntryState: MutableState<Boolean>,
    serverIdState: MutableState<String>,
    statusState: MutableState<String?>,
    errorState: MutableState<String>,
    inviteIdState: MutableState<String>,
    endpointState: MutableState<String>,
    valueState: MutableState<String>,
    previewLinkState: MutableState<InviteLinkDto?>,
    infoState: MutableState<ServerInfoDto?>,
    membershipState: MutableState<MembershipDto?>,
    applicationState: MutableState<JoinApplicationDto?>,
    applicationMessageState: MutableState<String>
) {
    // The null-session exit sits before the try, so it clears busy itself; nothing sets a status
    // or error here.
    val currentSession = session ?: run {
        busyState.value = false
        return
    }

    try {
        val manualEntry = manualEntryState.value
        // Set when the preview came from the server id alone, without an invite
        var serverPreview = false
        val preview = if (!manualEntry) {
            val normalized = valueState.value.trim()
            val previewPair = currentSession.previewInvite(normalized)
            previewPair
        } else {
            val serverId = serverIdState.value.trim()
            if (serverId.isBlank()) {
                statusState.value = null
                errorState.value = "请填写小组 ID。"
                // Returning inside the try still runs the finally block, which clears busy.
                return
            }
            val code = inviteIdState.value.trim()
            if (code.isBlank()) {
                val endpoint = endpointState.value.trim()
                val previewPair = currentSession.previewServer(serverId, endpoint)
                val serverInfo = previewPair.first
                val resolvedEndpoint = previewPair.second
                // A server-id preview has no invite, so the link carries an empty code and the
                // endpoint the session resolved.
                val inviteLink = InviteLinkDto(serverId, "", resolvedEndpoint)
                serverPreview = true
                inviteLink to serverInfo
            } else {
                val endpoint = endpointState.value.trim()
                val inviteLink = InviteLinkDto(serverId, code, endpoint)
                val normalized = inviteUrl(inviteLink)
                currentSession.previewInvite(normalized)
            }
        }

        previewLinkState.value = preview.first
        infoState.value = preview.second
        // Clear membership and application from any earlier preview before join status may replace
        // them.
        membershipState.value = null
        applicationState.value = null

        // A real invite to a group without approval needs no join-status lookup; a server-id
        // preview always checks it.
        if (!preview.second.requiresApproval && !serverPreview) {
            statusState.value = "预览已加载"
            return
        }

        val status = currentSession.joinStatus(preview.first.serverId, preview.first.endpoint)
        membershipState.value = status.first
        applicationState.value = status.second
        applicationMessageState.value = status.second?.message ?: ""

        val activeMembership = status.first
        // Only a server-id preview with an already active membership joins directly
        val joinedActive = serverPreview && activeMembership != null && activeMembership.isActive
        if (joinedActive) {
            currentSession.adoptJoinedServer(
                preview.first.serverId,
                preview.first.endpoint,
                preview.second,
                activeMembership
            )
            onJoined()
        } else {
            statusState.value = when {
                // A server-id preview of a group without approval cannot join by application, only
                // by invite.
                !preview.second.requiresApproval -> "该小组仅支持邀请加入，请向成员索取邀请码。"
                activeMembership != null && activeMembership.isPending -> "申请已提交，等待持有者 / 组织者审批"
                else -> "预览已加载"
            }
        }
    } catch (error: Throwable) {
        statusState.value = null
        errorState.value = (error as? RpcError)?.userMessage ?: "无法解析邀请"
    } finally {
        // Runs on every exit from the try, including the early returns, so busy never stays set.
        busyState.value = false
    }
}
