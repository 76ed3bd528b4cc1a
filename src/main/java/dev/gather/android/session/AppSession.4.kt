package dev.gather.android.session

import dev.gather.android.model.ReviewMediaDto
import dev.gather.android.model.ReviewRecipientDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.networking.OkHttpRpcTransport
import dev.gather.android.networking.ServerClient
import dev.gather.core.CoreException
import dev.gather.core.Identity
import dev.gather.core.mediaOpenRef
import dev.gather.core.mediaSealRef
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

class AppSession(private val transport: OkHttpRpcTransport) {

    // ── ListReviewMedia ──

    suspend fun listReviewMedia(activityId: String, context: ServerContextDto): List<ReviewMediaDto> {
        // Without an identity no request is made and the caller sees an empty list.
        val identity: Identity = getIdentity() ?: return emptyList()
        val server = ServerClient(context.endpoint, transport)

        val response = server.call("ListReviewMedia", buildJsonObject {
            put("activityId", activityId)
        }, identity)

        val items = (response["items"] as? JsonArray) ?: return emptyList()
        return items.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // Items whose media field is missing or not an object are dropped.
            val media = obj["media"]?.let { it as? JsonObject } ?: return@mapNotNull null
            // Entries without a media id are skipped
            val mediaId = (media["mediaId"] as? JsonPrimitive)?.content ?: ""
            if (mediaId.isEmpty()) return@mapNotNull null
            // Absent or malformed fields fall back to "", 0 or an empty byte array, so one bad
            // field never drops the whole entry. For example, a kind of "abc" becomes 0.
            ReviewMediaDto(
                mediaId = mediaId,
                activityId = (media["activityId"] as? JsonPrimitive)?.content ?: "",
                kind = (media["kind"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
                mime = (media["mime"] as? JsonPrimitive)?.content ?: "",
                sizeBytes = (media["sizeBytes"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0,
                ownerPublicKey = (media["ownerPublicKey"] as? JsonPrimitive)?.content
                    ?.let { b64 -> b64.decodeBase64()?.toByteArray() } ?: ByteArray(0),
                createdAt = (media["createdAt"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0,
                source = enumInt(media["source"], mapOf(
                    "MEDIA_SOURCE_DISCUSSION" to 1,
                    "MEDIA_SOURCE_FORMAL_GROUP" to 2,
                    "MEDIA_SOURCE_REVIEW_UPLOAD" to 3,
                )),
                uploaderKind = enumInt(media["uploaderKind"], mapOf(
                    "UPLOADER_KIND_USER" to 1,
                    "UPLOADER_KIND_ADMIN_DEVICE" to 2,
                )),
                uploaderId = (media["uploaderId"] as? JsonPrimitive)?.content ?: "",
                uploaderLabel = (media["uploaderLabel"] as? JsonPrimitive)?.content ?: "",
                wrappedRef = (obj["wrappedRef"] as? JsonPrimitive)?.content
                    ?.let { b64 -> b64.decodeBase64()?.toByteArray() } ?: ByteArray(0),
            )
        }
    }

    // ── ReviewRecipients ──

    suspend fun reviewRecipients(activityId: String, context: ServerContextDto): List<ReviewRecipientDto> {
        val identity: Identity = getIdentity() ?: return emptyList()
        val server = ServerClient(context.endpoint, transport)

        val response = server.call("ListReviewRecipients", buildJsonObject {
            put("activityId", activityId)
        }, identity)

        val recipients = (response["recipients"] as? JsonArray) ?: return emptyList()
        return recipients.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val publicKey = (obj["publicKey"] as? JsonPrimitive)?.content
                ?.let { b64 -> b64.decodeBase64()?.toByteArray() } ?: ByteArray(0)
            val recipientId = (obj["recipientId"] as? JsonPrimitive)?.content ?: ""
            // Without an id or a decodable key there is nothing to seal for, so the entry is
            // dropped rather than published with an empty key.
            if (recipientId.isEmpty() || publicKey.isEmpty()) return@mapNotNull null
            ReviewRecipientDto(
                recipientId = recipientId,
                kind = (obj["kind"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
                publicKey = publicKey,
            )
        }
    }

    // ── PublishReviewMedia ──

    suspend fun publishReviewMedia(
        activityId: String,
        mediaId: String,
        source: Int,
        recipients: List<Pair<ReviewRecipientDto, ByteArray>>,
        context: ServerContextDto,
    ) {
        // Without an identity this returns silently and nothing reaches the server.
        val identity: Identity = getIdentity() ?: return
        val recipientJsons = recipients.map { (recipient, wrappedRef) ->
            buildJsonObject {
                put("recipientId", recipient.recipientId)
                put("kind", recipient.kind)
                put("recipientPublicKey", recipient.publicKey.toByteString().base64())
                put("wrappedRef", wrappedRef.toByteString().base64())
            }
        }
        val server = ServerClient(context.endpoint, transport)
        server.call("PublishReviewMedia", buildJsonObject {
            put("activityId", activityId)
            put("mediaId", mediaId)
            // Only 2 is sent as the formal-group source. Any other value, including 1
            // (discussion), is published as a review upload.
            put("source", if (source == 2) "MEDIA_SOURCE_FORMAL_GROUP" else "MEDIA_SOURCE_REVIEW_UPLOAD")
            put("recipients", JsonArray(recipientJsons))
        }, identity)
    }

    @Throws(CoreException::class)
    suspend fun publishFormalGroupMedia(
        activityId: String,
        mediaId: String,
        mediaRef: String,
        context: ServerContextDto,
    ) {
        val recipients = reviewRecipients(activityId, context)
        // A missing identity also gives an empty list here, so nothing is sealed or sent in either
        // case.
        if (recipients.isEmpty()) return
        // Each recipient gets its own copy of the ref, sealed to their public key and kind. A
        // CoreException from any seal aborts the whole call before anything is published.
        val wraps = recipients.map { recipient ->
            recipient to sealReviewRef(mediaRef, recipient.publicKey, recipient.kind)
        }
        publishReviewMedia(activityId, mediaId, source = 2, recipients = wraps, context = context)
    }

    // ── mediaSealRef / mediaOpenRef wrappers ──

    @Throws(CoreException::class)
    fun sealReviewRef(refJson: String, recipientPublicKey: ByteArray, kind: Int): ByteArray {
        return mediaSealRef(refJson, recipientPublicKey, kind)
    }

    @Throws(CoreException::class)
    fun openReviewRef(sealed: ByteArray): String {
        // A missing identity throws IllegalStateException here, not CoreException.
        val identity = getIdentity() ?: throw IllegalStateException("尚未创建身份")
        // The ref can only be opened with the secret of the identity it was sealed to.
        return mediaOpenRef(sealed, identity.exportSecret(), 1)
    }
}
