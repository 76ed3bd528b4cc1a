package dev.gather.android.features.scan

import androidx.compose.runtime.MutableState
import dev.gather.android.session.AppSession

/**
 * Suspends until handlePayload returns, so it must be called from a coroutine. It forwards every
 * argument unchanged.
 */
internal suspend fun submitScanPayload(
    mode: ScanMode,
    session: AppSession,
    processing: MutableState<Boolean>,
    phase: MutableState<ScanPhase>,
    adminBusy: MutableState<Boolean>,
    adminConfirmed: MutableState<Boolean>,
    adminError: MutableState<String>,
    friendBusy: MutableState<Boolean>,
    friendError: MutableState<String>,
    friendSent: MutableState<Boolean>,
    code: String,
) {
    handlePayload(
        mode = mode,
        session = session,
        processing = processing,
        phase = phase,
        adminBusy = adminBusy,
        adminConfirmed = adminConfirmed,
        adminError = adminError,
        friendBusy = friendBusy,
        friendError = friendError,
        friendSent = friendSent,
        code = code,
    )
}
