package dev.gather.android.features.scan

import androidx.compose.runtime.MutableState
import dev.gather.android.features.connection.ConnectionStatus
import dev.gather.android.model.AdminLoginDto
import dev.gather.android.model.InviteLinkDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import dev.gather.core.checkinBucket
import dev.gather.core.checkinParseQr
import dev.gather.core.parseUserQr

// Handles a decoded QR payload: classifies the text (check-in code, admin login,
// user card or invite link) and updates the screen state to match. Payloads that
// arrive while another one is still being handled are ignored.
private suspend fun handlePayload(
    mode: ScanMode,
    session: AppSession,
    busy: MutableState<Boolean>,
    phase: MutableState<ScanPhase>,
    showLoadingState: MutableState<Boolean>,
    showErrorState: MutableState<Boolean>,
    adminMessage: MutableState<String?>,
    showUserLoadingState: MutableState<Boolean>,
    userMessage: MutableState<String?>,
    canConnect: MutableState<Boolean>,
    raw: String,
) {
    val trimmed = raw.trim()
    // Blank payloads and any payload arriving while busy is set are dropped, not queued.
    if (trimmed.isEmpty() || busy.value) return
    busy.value = true
    try {
        // Check-in codes are tried first, so they are accepted in every mode; the mode check below
        // only rejects the other kinds.
        val checkin = checkinParseQr(trimmed)
        if (checkin != null) {
            // Seconds since the epoch; a code is accepted only while its bucket equals the current
            // one, so a code from an earlier bucket fails even if it was just scanned.
            val currentBucket = checkinBucket(System.currentTimeMillis() / 1000)
            if (checkin.bucket != currentBucket) {
                phase.value = ScanPhase.Invalid("签到码已过期，请向组织者获取新码")
                return
            }
            runCatching { session.resolveActivity(checkin.activityId) }.fold(
                onSuccess = { (context, activity) ->
                    phase.value = ScanPhase.Checkin(
                        context = context,
                        activity = activity,
                        code = checkin.code,
                        bucket = checkin.bucket,
                    )
                },
                onFailure = { error ->
                    phase.value = ScanPhase.Invalid((error as? RpcError)?.userMessage ?: "活动定位失败")
                },
            )
            return
        }
        if (mode == ScanMode.Checkin) {
            phase.value = ScanPhase.Invalid("当前仅支持签到码")
            return
        }
        val admin = AdminLoginDto.parse(trimmed)
        if (admin != null) {
            // Clears leftover loading, error and message state from an earlier admin login
            // attempt.
            showLoadingState.value = false
            showErrorState.value = false
            adminMessage.value = null
            phase.value = ScanPhase.AdminLogin(admin)
            return
        }
        val user = parseUserQr(trimmed)
        if (user != null) {
            showUserLoadingState.value = false
            userMessage.value = null
            canConnect.value = false
            val profile = session.profileForUserId(user.userId)
            val userPhase = ScanPhase.User(
                userId = user.userId,
                name = profile?.displayName
                    ?.ifBlank { null }
                    ?: user.userId,
                username = profile?.username
                    .orEmpty(),
                publicKey = user.publicKey,
            )
            // Shows local data at once, before any network refresh.
            phase.value = userPhase
            // A known profile with an existing connection view needs no reload.
            if (profile != null && session.connectionCoordinator.view(user.userId) != null) return
            // Load or refresh failures are swallowed; the phase is still rebuilt from whatever is
            // cached, with status falling back to None.
            runCatching {
                session.loadProfilesByUserIds(listOf(user.userId))
                session.connectionCoordinator.refresh()
            }
            val refreshed = session.profileForUserId(user.userId)
            val status = session.connectionCoordinator.view(user.userId)?.status ?: ConnectionStatus.None
            phase.value = userPhase.copy(
                name = refreshed
                    ?.displayName
                    ?.ifBlank { null }
                    ?: userPhase.name,
                username = refreshed?.username ?: "",
                status = status,
            )
            return
        }
        val invite = InviteLinkDto.parse(trimmed)
        if (invite != null) {
            // A failed preview still opens the join phase, showing the server id and assuming no
            // approval.
            val info = runCatching { session.previewInvite(trimmed) }.getOrNull()?.second
            phase.value = ScanPhase.Join(
                invite = invite,
                serverName = info?.name?.ifBlank { invite.serverId } ?: invite.serverId,
                inviteUrl = trimmed,
                requiresApproval = info?.requiresApproval ?: false,
            )
            return
        }
        phase.value = ScanPhase.Invalid("无法识别的二维码内容")
    } finally {
        // Runs on every return and on exceptions, so one failed or rejected scan never leaves
        // later payloads locked out.
        busy.value = false
    }
}
