package dev.gather.android.features.scan

import androidx.compose.runtime.MutableState
import dev.gather.android.model.AdminLoginDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession

internal suspend fun confirmAdminAndBackfill(
    session: AppSession,
    dto: AdminLoginDto,
    adminConfirmed: MutableState<Boolean>,
    adminError: MutableState<String>,
    adminBusy: MutableState<Boolean>,
) {
    runCatching {
        // This must come first because the backfill needs the deviceId and devicePublicKey it
        // returns.
        val result = session.confirmAdminLogin(dto)
        session.backfillAdminMediaKeys(
            selectedServerId = dto.serverId,
            deviceId = result.deviceId,
            devicePublicKey = result.devicePublicKey,
            localApiBaseUrl = dto.endpoint,
        )
    }.onSuccess {
        // adminConfirmed is set only if both calls succeed. A failed backfill leaves it false even
        // after a successful confirm.
        adminConfirmed.value = true
    }.onFailure { error ->
        adminError.value = (error as? RpcError)?.userMessage ?: (error.message ?: "确认失败")
    }
    // This runs after either outcome, so the busy flag always clears.
    adminBusy.value = false
}
