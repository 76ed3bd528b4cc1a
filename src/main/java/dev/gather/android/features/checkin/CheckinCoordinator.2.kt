package dev.gather.android.features.checkin

import dev.gather.android.model.CheckInDto
import dev.gather.android.model.CheckInPeerDto

/**
 * Peer check-ins are always recorded as QR check-ins and never as manual ones.
 */
internal fun CheckInPeerDto.toCheckInDto(activityId: String): CheckInDto = CheckInDto(
    activityId = activityId,
    userPublicKey = userPublicKey,
    method = "CHECK_IN_METHOD_QR",
    manual = false,
    proof = proof,
    signedAt = signedAt,
    deviceSeq = deviceSeq,
)
