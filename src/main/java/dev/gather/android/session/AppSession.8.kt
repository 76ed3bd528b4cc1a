package dev.gather.android.session

import dev.gather.android.AppEnvironment
import dev.gather.android.debug.FixtureData
import dev.gather.android.model.ActivityDto
import dev.gather.android.model.DiscussionMessageDto
import dev.gather.android.model.EnrollmentDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.activity
import dev.gather.android.model.discussionMessages
import dev.gather.android.model.enrollments
import dev.gather.android.networking.JsonProtocol
import dev.gather.android.networking.OkHttpRpcTransport
import dev.gather.android.networking.RpcError
import dev.gather.android.networking.ServerClient
import dev.gather.core.CheckInEngine
import dev.gather.core.DiscussionEngine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.ByteString.Companion.toByteString

/**
 * Issues the app's RPC calls against the server named by a ServerContextDto. In fixture mode most
 * calls return canned data before any identity or context is read.
 */
class AppSession(
    private val environment: AppEnvironment,
    private val transport: OkHttpRpcTransport,
) {
    suspend fun enroll(activityId: String, context: ServerContextDto?): EnrollmentDto? {
        if (environment.fixture) {
            return EnrollmentDto(activityId, status = "ENROLLMENT_STATUS_ENROLLED")
        }
        val identity = this.identity ?: return null
        // The fixture check comes first, so a null context is only allowed in fixture mode; past
        // this point a null context throws.
        val client = ServerClient(context!!.endpoint, transport)
        val result = client.call(
            "Enroll",
            buildJsonObject { put("activityId", activityId) },
            identity,
        ) as JsonObject
        // A response that does not decode as an EnrollmentDto yields null rather than an
        // exception.
        return runCatching {
            JsonProtocol.json.decodeFromJsonElement(EnrollmentDto.serializer(), result)
        }.getOrNull()
    }

    suspend fun cancelEnrollment(activityId: String, context: ServerContextDto?): List<EnrollmentDto> {
        // Both a missing identity and fixture mode give an empty list, the same as a cancellation
        // with no remaining enrollments.
        if (environment.fixture) return emptyList()
        val identity = this.identity ?: return emptyList()
        val client = ServerClient(context!!.endpoint, transport)
        val result = client.call(
            "CancelEnrollment",
            buildJsonObject { put("activityId", activityId) },
            identity,
        ) as JsonObject
        return enrollments(result)
    }

    suspend fun createActivity(
        context: ServerContextDto?,
        title: String,
        startsAt: Long,
        capacity: Int,
        details: String,
    ): ActivityDto {
        // Fixture mode ignores every argument and returns the first fixture activity.
        if (environment.fixture) return FixtureData.activities.first()
        // Without an identity this throws RpcError with code 401 instead of returning a fallback.
        val identity = this.identity
            ?: throw RpcError("CreateActivity", 401, "尚未创建身份")
        val client = ServerClient(context!!.endpoint, transport)
        val result = client.call(
            "CreateActivity",
            buildJsonObject {
                put("serverId", context.serverId)
                put("state", "ACTIVITY_STATE_PUBLISHED")
                put("title", title)
                // The 64-bit timestamp is sent as a decimal string, e.g. 1700000000L becomes
                // "1700000000", not as a JSON number.
                put("startsAt", startsAt.toString())
                put("capacity", capacity)
                put("details", details)
            },
            identity,
        ) as JsonObject
        val activity = activity(result)
            ?: throw RpcError("CreateActivity", -1, "活动响应格式不正确")
        // The returned activity takes its name from the context, not from the response.
        return activity.copy(name = context.name)
    }

    suspend fun updateActivity(
        context: ServerContextDto?,
        activity: ActivityDto,
        title: String,
        startsAt: Long,
        capacity: Int,
        details: String,
    ): ActivityDto {
        if (environment.fixture) {
            return activity.copy(
                title = title,
                startsAt = startsAt,
                capacity = capacity,
                details = details,
            )
        }
        val identity = this.identity
            ?: throw RpcError("UpdateActivity", 401, "尚未创建身份")
        val client = ServerClient(context!!.endpoint, transport)
        val result = client.call(
            "UpdateActivity",
            buildJsonObject {
                put("activityId", activity.activityId)
                // The activity's current state is resent so that editing the fields leaves the
                // state unchanged.
                put("state", activity.state)
                put("title", title)
                put("startsAt", startsAt.toString())
                put("capacity", capacity)
                put("details", details)
            },
            identity,
        ) as JsonObject
        return activity(result)?.copy(name = context.name)
            ?: throw RpcError("UpdateActivity", -1, "活动响应格式不正确")
    }

    /**
     * A missing identity makes this a silent no-op. Only the id and the new state are sent.
     */
    suspend fun updateActivityState(context: ServerContextDto?, activity: ActivityDto, state: String) {
        val identity = this.identity ?: return
        val client = ServerClient(context!!.endpoint, transport)
        client.call(
            "UpdateActivity",
            buildJsonObject {
                put("activityId", activity.activityId)
                put("state", state)
            },
            identity,
        )
    }

    suspend fun listDiscussion(
        context: ServerContextDto?,
        activityId: String,
        since: Long = 0,
    ): List<DiscussionMessageDto> =
        listDiscussionThread(context, threadId = "t:$activityId", since = since)

    suspend fun listDiscussionThread(
        context: ServerContextDto?,
        threadId: String,
        since: Long = 0,
    ): List<DiscussionMessageDto> {
        if (environment.fixture) return emptyList()
        val identity = this.identity ?: return emptyList()
        val client = ServerClient(context!!.endpoint, transport)
        val result = client.call(
            "ListDiscussion",
            buildJsonObject {
                put("threadId", threadId)
                put("since", since.toString())
            },
            identity,
        ) as JsonObject
        return discussionMessages(result)
    }

    suspend fun appendDiscussion(
        context: ServerContextDto?,
        activityId: String,
        frame: ByteArray,
        sentAt: Long = System.currentTimeMillis() / 1000,
    ) {
        appendDiscussionThread(context, threadId = "t:$activityId", frame = frame, sentAt = sentAt)
    }

    suspend fun appendDiscussionThread(
        context: ServerContextDto?,
        threadId: String,
        frame: ByteArray,
        sentAt: Long = System.currentTimeMillis() / 1000,
    ) {
        if (environment.fixture) return
        val identity = this.identity ?: return
        val client = ServerClient(context!!.endpoint, transport)
        client.call(
            "AppendDiscussion",
            buildJsonObject {
                put("threadId", threadId)
                // The frame and the public key are sent as standard Base64 text, since JSON cannot
                // carry raw bytes.
                put("mlsCiphertext", frame.toByteString().base64())
                put("senderPublicKey", identity.exportPublicKey().toByteString().base64())
                put("sentAt", sentAt.toString())
            },
            identity,
        )
    }

    suspend fun confirmActivity(activityId: String, context: ServerContextDto?): ActivityDto {
        val identity = this.identity
            ?: throw RpcError("ConfirmActivity", 401, "尚未创建身份")
        val client = ServerClient(context!!.endpoint, transport)
        val result = client.call(
            "ConfirmActivity",
            buildJsonObject { put("activityId", activityId) },
            identity,
        ) as JsonObject
        // Unlike create and update, this response nests the activity under an "activity" key.
        val activityObject = result["activity"] as? JsonObject
            ?: throw RpcError("ConfirmActivity", -1, "活动响应格式不正确")
        return activity(activityObject)?.copy(name = context.name)
            ?: throw RpcError("ConfirmActivity", -1, "活动响应格式不正确")
    }

    /** Open the native discussion engine for a thread. */
    fun openDiscussionEngine(serverId: String, threadId: String, isOrganizer: Boolean): DiscussionEngine {
        // Throws IllegalStateException when no identity is set.
        val identity = this.identity ?: error("尚未创建身份")
        return DiscussionEngine.open(identity, serverId, threadId, openNativeStore(), isOrganizer)
    }

    /** Open the native check-in engine for an activity. */
    fun openCheckInEngine(activityId: String, isOrganizer: Boolean): CheckInEngine {
        val identity = this.identity ?: error("尚未创建身份")
        return CheckInEngine.open(identity, openNativeStore(), activityId, isOrganizer)
    }

}
