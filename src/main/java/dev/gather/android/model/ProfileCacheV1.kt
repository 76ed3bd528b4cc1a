package dev.gather.android.model

import kotlinx.serialization.Serializable

/// Cached profiles, keyed by public key.
@Serializable
data class ProfileCacheV1(
    val byPublicKey: Map<String, GlobalProfileDto> = emptyMap(),
)
