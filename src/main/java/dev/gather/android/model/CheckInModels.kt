/*
 * Turns already-parsed JSON objects into check-in records using the shared JsonProtocol.json
 * configuration. The list readers look under the "checkins" and "peers" keys and return an empty
 * list when the key is absent or not an array. The single reader decodes the whole object as one
 * check-in.
 */
package dev.gather.android.model

import dev.gather.android.networking.JsonProtocol
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// Entries that fail to decode are skipped.
fun JsonObject.checkIns(): List<CheckInDto> =
    (this["checkins"] as? JsonArray)?.mapNotNull { element ->
        runCatching { JsonProtocol.json.decodeFromJsonElement(CheckInDto.serializer(), element) }.getOrNull()
    }.orEmpty()

// Entries that fail to decode are skipped.
fun JsonObject.checkInPeers(): List<CheckInPeerDto> =
    (this["peers"] as? JsonArray)?.mapNotNull { element ->
        runCatching { JsonProtocol.json.decodeFromJsonElement(CheckInPeerDto.serializer(), element) }.getOrNull()
    }.orEmpty()

/**
 * Returns null instead of throwing when decoding fails, so callers must handle a missing result.
 * runCatching catches any exception from decoding, not only format mismatches.
 */
fun JsonObject.checkIn(): CheckInDto? = runCatching {
    JsonProtocol.json.decodeFromJsonElement(CheckInDto.serializer(), this)
}.getOrNull()
