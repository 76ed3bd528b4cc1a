package dev.gather.android.model

import kotlinx.serialization.Serializable

/// Server configuration; `anyoneCanOrganize` defaults to false.
@Serializable
data class ServerConfigDto(val anyoneCanOrganize: Boolean = false)
