/*
 * Turns MediaRef JSON into MediaItemUi entries by passing it through parseMediaRef, decoding it
 * with JsonProtocol, and rejecting refs whose version is not 1, whose media id differs from the
 * expected one, or whose size or chunk size is not positive. Both builders return null on any
 * failure.
 */
package dev.gather.android.media

import dev.gather.android.networking.JsonProtocol
import dev.gather.core.DiscussionMedia
import dev.gather.core.parseMediaRef
import java.util.UUID

/**
 * Yields "med-" followed by the 32 hex digits of a random UUID with its dashes removed.
 */
fun newMediaId(): String = "med-" + UUID.randomUUID().toString().replace("-", "")

/** 从 MediaRef JSON 还原条目，校验失败时返回 null。 */
fun mediaItemFromRef(mediaId: String, refJson: String): MediaItemUi? =
    runCatching {
        val ref = decodeMediaRef(refJson, mediaId)
        MediaItemUi(
            mediaId = ref.mediaId,
            refJson = parseMediaRef(refJson),
            mime = ref.mime,
            kind = ref.kind,
            plaintextSize = ref.sizeBytes,
            chunkSize = ref.chunkSize,
        )
    }.getOrNull()

fun mediaItemFrom(discussion: DiscussionMedia): MediaItemUi? {
    return runCatching {
        val canonical = parseMediaRef(discussion.mediaRef)
        val ref = JsonProtocol.json.decodeFromString(MediaRefDto.serializer(), canonical)
        if (ref.version != 1) return@runCatching null
        if (ref.mediaId != discussion.mediaId) return@runCatching null
        if (ref.sizeBytes <= 0 || ref.chunkSize <= 0) return@runCatching null
        MediaItemUi(
            mediaId = ref.mediaId,
            refJson = canonical,
            mime = ref.mime,
            kind = ref.kind,
            plaintextSize = ref.sizeBytes,
            chunkSize = ref.chunkSize,
        )
    }.getOrNull()
}

/**
 * Throws IllegalArgumentException from require on the first failed check, so callers wanting null
 * must wrap it in runCatching.
 */
fun decodeMediaRef(refJson: String, expectedMediaId: String): MediaRefDto {
    val canonical = parseMediaRef(refJson)
    val ref = JsonProtocol.json.decodeFromString(MediaRefDto.serializer(), canonical)
    require(ref.version == 1) { "MediaRef version 不支持" }
    require(ref.mediaId == expectedMediaId) { "media_id 与 MediaRef 不一致" }
    require(ref.sizeBytes > 0) { "媒体为空" }
    require(ref.chunkSize > 0) { "分片大小非法" }
    return ref
}
