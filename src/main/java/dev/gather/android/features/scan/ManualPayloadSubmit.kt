package dev.gather.android.features.scan

import androidx.compose.runtime.MutableState

import dev.gather.android.session.AppSession

internal suspend fun submitManualPayload(
    manualText: MutableState<String>,
    mode: ScanMode,
    session: AppSession,
    processing: MutableState<Boolean>,
    phase: MutableState<ScanPhase>,
    adminBusy: MutableState<Boolean>,
    adminConfirmed: MutableState<Boolean>,
    adminError: MutableState<String?>,
    friendBusy: MutableState<Boolean>,
    friendError: MutableState<String?>,
    friendSent: MutableState<Boolean>,
) {
    // The text is read once and forwarded unchanged; no trimming or blank check happens here, so
    // an empty field still reaches handlePayload.
    val value = manualText.value
    handlePayload(
        payload = value,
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
    )
}
