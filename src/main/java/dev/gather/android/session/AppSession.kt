package dev.gather.android.session

import dev.gather.core.Identity
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Two hex digits per byte: "0aff" becomes [10, -1].
 */
internal fun Identity.exportPublicKey(): ByteArray =
  publicKeyHex().chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/**
 * A known name or numeric string maps to an int; anything else yields 0.
 */
internal fun enumInt(value: JsonElement, names: Map<String, Int>): Int =
  when (val content = (value as? JsonPrimitive)?.content) {
    null -> 0
    else -> names[content] ?: content.toIntOrNull() ?: 0
  }
