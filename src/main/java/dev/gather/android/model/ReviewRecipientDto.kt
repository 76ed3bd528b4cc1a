package dev.gather.android.model

/// One recipient entry for the admin review surface, with its public key.
data class ReviewRecipientDto(
    val recipientId: String,
    val kind: Int,
    val publicKey: ByteArray,
)
