package dev.gather.android.model

/**
 * Immutable record of role, device id, raw public key bytes and label.
 */
data class AdminLoginResultDto(
    val role: Int,
    val deviceId: String,
    val devicePublicKey: ByteArray,
    val label: String,
)
