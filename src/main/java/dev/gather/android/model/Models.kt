package dev.gather.android.model

import dev.gather.android.networking.JsonProtocol
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Unlike joinApplication and membership, there is no fallback: a missing "profile" key, a
 * non-object value or a decode failure all give null.
 */
fun JsonObject.profile(): GlobalProfileDto? =
  runCatching {
    JsonProtocol.json.decodeFromJsonElement<GlobalProfileDto>(
      this.getValue("profile").jsonObject,
    )
  }.getOrNull()

/** Reads the application from an "application" wrapper, falling back to the object itself. */
fun JsonObject.joinApplication(): JoinApplicationDto? =
  runCatching {
    JsonProtocol.json.decodeFromJsonElement<JoinApplicationDto>(this.getValue("application").jsonObject)
  }.getOrNull() ?: runCatching { JsonProtocol.json.decodeFromJsonElement<JoinApplicationDto>(this) }.getOrNull()

/** Reads the membership from a "membership" wrapper, falling back to the object itself. */
fun JsonObject.membership(): MembershipDto? =
  runCatching {
    JsonProtocol.json.decodeFromJsonElement<MembershipDto>(this.getValue("membership").jsonObject)
  }.getOrNull() ?: runCatching { JsonProtocol.json.decodeFromJsonElement<MembershipDto>(this) }.getOrNull()

/**
 * A missing key or a non-array value gives an empty list rather than an error.
 */
private fun JsonObject.listUnder(key: String): List<JsonElement> =
  (this[key] as? JsonArray)?.toList().orEmpty()

/**
 * Elements that fail to decode are skipped, so the result can be shorter than the array;
 * enrollments and messages behave the same.
 */
fun JsonObject.activities(): List<ActivityDto> =
  listUnder("activities").mapNotNull { elem ->
    runCatching {
      JsonProtocol.json.decodeFromJsonElement<ActivityDto>(elem)
    }.getOrNull()
  }

fun JsonObject.activity(): ActivityDto? =
  runCatching { JsonProtocol.json.decodeFromJsonElement<ActivityDto>(this) }.getOrNull()

fun JsonObject.enrollments(): List<EnrollmentDto> =
  listUnder("enrollments").mapNotNull { elem ->
    runCatching {
      JsonProtocol.json.decodeFromJsonElement<EnrollmentDto>(elem)
    }.getOrNull()
  }

fun JsonObject.discussionMessages(): List<DiscussionMessageDto> =
  listUnder("messages").mapNotNull { elem ->
    runCatching {
      JsonProtocol.json.decodeFromJsonElement<DiscussionMessageDto>(elem)
    }.getOrNull()
  }

fun JsonObject.emailChallenge(): EmailChallengeDto? =
  runCatching { JsonProtocol.json.decodeFromJsonElement<EmailChallengeDto>(this) }.getOrNull()

/** Lowercase hex, two digits per byte: [10, -1] becomes "0aff" (the form of `Identity.publicKeyHex()`). */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/** The profile's public key in the hex form that keys the profile cache. */
fun GlobalProfileDto.publicKeyHex(): String = publicKey.toHex()
