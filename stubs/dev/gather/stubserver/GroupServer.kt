/*
 * Stand-in for one group's server and its media gateway: info and config, memberships and roles,
 * join applications, invites, activities and their states, enrollments, check-in codes and
 * check-ins, the discussion relay, review media with wrapped keys, admin devices, uploads and blobs.
 * Also the admin console's actions on it. Part of StubServer; users are keyed by public key (hex).
 */
package dev.gather.stubserver

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.SecureRandom
import kotlinx.serialization.json.JsonObject

internal class GroupServer(
    val serverId: String,
    val name: String,
    val description: String,
    private val announcement: String,
    private val avatar: ByteArray,
    private val admission: String,
    private val invitePolicy: String,
    private val anyoneCanOrganize: Boolean,
    val public: Boolean,
) {
    private class Member(var role: String, var state: String)

    private class Application(val applicationId: String, val userKey: String, val inviteId: String, val message: String) {
        var status = PENDING_APPLICATION
        val createdAt = now()
        var decidedAt = 0L
        var decidedBy = ""
        var rejectReason = ""
    }

    class Invite(val inviteId: String) {
        var used = 0
        var revoked = false
    }

    private class Activity(
        val activityId: String,
        var title: String,
        var state: String,
        var startsAt: Long,
        var capacity: Int,
        val organizer: String,
        var details: String,
    ) {
        var endsAt = 0L
        var confirmedAt = 0L
        var formalThreadId = ""
        var reviewArchivedAt = 0L
        val enrollments = mutableListOf<Enrollment>()
        val codes = mutableMapOf<Long, ByteArray>()
        val checkIns = linkedMapOf<String, CheckIn>()

        fun enrolled() = enrollments.count { it.status == ENROLLED }
    }

    private class Enrollment(val userKey: String, var status: String) {
        val enrolledAt = now()
    }

    private class CheckIn(val userKey: String, val request: JsonObject) {
        val tokenHash: ByteArray = request.bytes("tokenHash")
    }

    private class Frame(val ciphertext: ByteArray, val sender: String, val sentAt: Long)

    class Upload(val uploadId: String, val mediaId: String, val activityId: String, val kind: Int, val mime: String, val length: Long, val owner: String) {
        val bytes = ByteArrayOutputStream()
        val offset: Long get() = bytes.size().toLong()
    }

    private class Media(val upload: Upload) {
        val bytes: ByteArray = upload.bytes.toByteArray()
        val createdAt = now()
        var source: String? = null

        /** Wrapped MediaRef per recipient public key (hex): users and admin devices. */
        val wraps = mutableMapOf<String, ByteArray>()
    }

    private class Challenge(val challengeId: String, val devicePublicKey: String, val label: String, val origin: String) {
        var device: Device? = null
        var actorRole = 0
    }

    private class Device(val deviceId: String, val publicKey: ByteArray, val label: String) {
        fun json() = obj("deviceId" to deviceId, "publicKey" to publicKey, "label" to label)
    }

    private val members = linkedMapOf<String, Member>()
    private val applications = mutableListOf<Application>()
    val invites = mutableListOf<Invite>()
    private val activities = linkedMapOf<String, Activity>()
    private val threads = mutableMapOf<String, MutableList<Frame>>()
    private val uploads = mutableMapOf<String, Upload>()
    private val media = mutableMapOf<String, Media>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val devices = linkedMapOf<String, Device>()

    fun record(host: String) = obj("serverId" to serverId, "name" to name, "description" to description, "endpoint" to endpoint(host, serverId), "public" to public)

    fun call(method: String, c: Call): JsonObject = when (method) {
        // The two calls a visitor makes before joining; unsigned.
        "Handshake" -> obj("serverId" to serverId, "protocolVersion" to 1)
        "ServerInfo" -> obj(
            "serverInfo" to obj(
                "serverId" to serverId, "name" to name, "description" to description, "announcement" to announcement,
                "endpoint" to endpoint(c.host, serverId), "avatar" to avatar, "admission" to admission, "invitePolicy" to invitePolicy,
            ),
        )
        else -> signedCall(method, c.signer(), c.params)
    }

    private fun signedCall(method: String, me: String, p: JsonObject): JsonObject = when (method) {
        "GetMembership" -> obj("membership" to membership(me, members[me] ?: fail(404, "不是该小组的成员")))
        "GetJoinApplication" -> obj("application" to json(applications.lastOrNull { it.userKey == me } ?: fail(404, "没有入组申请")))
        "ApplyToJoin" -> applyToJoin(me, p)
        "JoinServer" -> {
            if (admission == APPROVAL) fail(403, "该小组需要审批，请提交入组申请")
            val invite = usableInvite(p.str("inviteId")) ?: fail(403, "邀请已失效")
            if (members[me]?.state != ACTIVE) {
                members[me] = Member(MEMBER, ACTIVE)
                invite.used++
            }
            obj("membership" to membership(me, members.getValue(me)))
        }
        "CreateInvite", "RotateInvite" -> {
            val role = active(me).role
            val allowed = when (invitePolicy) {
                "INVITE_POLICY_ALL_MEMBERS" -> true
                "INVITE_POLICY_OWNER_ORGANIZER" -> role == OWNER || role == ORGANIZER
                else -> role == OWNER
            }
            if (!allowed) fail(403, "当前角色不能生成邀请码")
            // Opening the QR screen creates again: the current link is handed back until it is rotated.
            if (method == "RotateInvite") invites.forEach { it.revoked = true }
            val invite = invites.lastOrNull { !it.revoked } ?: Invite("inv-${token()}").also { invites += it }
            obj("inviteId" to invite.inviteId, "serverId" to serverId, "expiresAt" to 0L, "maxUses" to 0, "used" to invite.used)
        }
        "LeaveServer" -> {
            members.remove(me) ?: fail(404, "不是该小组的成员")
            obj()
        }
        else -> memberCall(method, me, active(me).role, p)
    }

    private fun applyToJoin(me: String, p: JsonObject): JsonObject {
        members[me]?.takeIf { it.state == ACTIVE }?.let { return obj("membership" to membership(me, it)) }
        val inviteId = p.str("inviteId")
        if (inviteId.isNotBlank() && usableInvite(inviteId) == null) fail(403, "邀请已失效")
        val application = applications.lastOrNull { it.userKey == me && it.status == PENDING_APPLICATION }
            ?: Application("app-${token()}", me, inviteId, p.str("message")).also { applications += it }
        members[me] = Member(MEMBER, PENDING)
        println("[admin] 小组 $serverId 有新的入组申请 ${application.applicationId}（${application.message}）")
        return obj("membership" to membership(me, members.getValue(me)), "application" to json(application))
    }

    private fun memberCall(method: String, me: String, role: String, p: JsonObject): JsonObject = when (method) {
        "ListMembers" -> obj("members" to members.filterValues { it.state == ACTIVE }.map { (key, m) -> membership(key, m) })
        "GetServerConfig" -> obj("anyoneCanOrganize" to anyoneCanOrganize)
        "ListActivities" -> {
            // 0 (or absent) lists every state; a number or a name picks one.
            val state = p.str("state").let { s -> if (s.toIntOrNull() != null) STATES.getOrNull(s.toInt() - 1) else s.ifBlank { null } }
            obj("activities" to activities.values.filter { state == null || it.state == state }.map(::json))
        }
        "GetActivity" -> json(activity(p))
        "CreateActivity" -> {
            if (role != OWNER && role != ORGANIZER && !anyoneCanOrganize) fail(403, "当前角色不能创建活动")
            val state = p.str("state").ifBlank { PUBLISHED }
            if (state != DRAFT && state != PUBLISHED) fail(400, "新活动只能是草稿或已发布")
            val title = p.str("title").trim().ifEmpty { fail(400, "标题不能为空") }
            val activity = Activity("act-${token()}", title, state, p.long("startsAt"), p.int("capacity"), me, p.str("details"))
            activities[activity.activityId] = activity
            json(activity)
        }
        "UpdateActivity" -> {
            val activity = managed(p, me, role)
            val target = p.str("state").ifBlank { activity.state }
            if (target != activity.state) move(activity, target)
            // A request with only activityId and state is a pure transition; an edit carries the fields.
            if ("title" in p) {
                activity.title = p.str("title").trim().ifEmpty { fail(400, "标题不能为空") }
                activity.startsAt = p.long("startsAt")
                activity.capacity = p.int("capacity")
                activity.details = p.str("details")
            }
            json(activity)
        }
        "ConfirmActivity" -> {
            val activity = managed(p, me, role)
            if ((activity.state != PUBLISHED && activity.state != IMMINENT) || activity.confirmedAt != 0L) fail(409, "活动无法确认成行")
            activity.confirmedAt = now()
            activity.formalThreadId = "f:${activity.activityId}"
            obj("activity" to json(activity))
        }
        "Enroll" -> {
            val activity = activity(p)
            if (activity.state != PUBLISHED && activity.state != IMMINENT && activity.state != ONGOING) fail(409, "活动当前不可报名")
            val enrollment = activity.enrollments.firstOrNull { it.userKey == me }
                ?: Enrollment(me, if (activity.capacity > 0 && activity.enrolled() >= activity.capacity) WAITLIST else ENROLLED)
                    .also { activity.enrollments += it }
            json(activity, enrollment)
        }
        "CancelEnrollment" -> {
            val activity = activity(p)
            if (!activity.enrollments.removeIf { it.userKey == me }) fail(404, "未报名")
            // A freed place goes to the first on the waitlist.
            if (activity.capacity > 0 && activity.enrolled() < activity.capacity) {
                activity.enrollments.firstOrNull { it.status == WAITLIST }?.status = ENROLLED
            }
            obj("enrollments" to activity.enrollments.map { json(activity, it) })
        }
        "ListEnrollments" -> activity(p).let { a -> obj("enrollments" to a.enrollments.map { json(a, it) }) }
        "ListDiscussion" -> {
            val threadId = p.str("threadId")
            val since = p.long("since")
            obj(
                "messages" to threads[threadId].orEmpty().filter { it.sentAt >= since }.map {
                    obj("threadId" to threadId, "mlsCiphertext" to it.ciphertext, "senderPublicKey" to unhex(it.sender), "sentAt" to it.sentAt)
                },
            )
        }
        "AppendDiscussion" -> {
            val threadId = p.str("threadId").ifBlank { fail(400, "缺少 threadId") }
            if (hex(p.bytes("senderPublicKey")) != me) fail(403, "发送者与签名身份不符")
            val frame = p.bytes("mlsCiphertext").takeIf { it.isNotEmpty() } ?: fail(400, "消息为空")
            threads.getOrPut(threadId) { mutableListOf() } += Frame(frame, me, p.long("sentAt"))
            obj()
        }
        "PublishCheckInCodes" -> {
            val activity = managed(p, me, role)
            p.objects("codes").forEach { activity.codes[it.long("bucket")] = it.bytes("tokenHash") }
            obj()
        }
        "CreateCheckIn" -> {
            val activity = activity(p)
            val tokenHash = p.bytes("tokenHash")
            if (activity.codes.values.none { it.contentEquals(tokenHash) }) fail(400, "签到码无效")
            // One check-in per user: an offline replay returns the first one.
            json(activity, activity.checkIns.getOrPut(me) { CheckIn(me, p) })
        }
        "ListCheckIns" -> managed(p, me, role).let { a -> obj("checkins" to a.checkIns.values.map { json(a, it) }) }
        "ListCheckInPeers" -> {
            val tokenHash = p.bytes("tokenHash")
            val peers = activity(p).checkIns.values.filter { it.userKey != me && it.tokenHash.contentEquals(tokenHash) }
            obj(
                "peers" to peers.map {
                    obj("userPublicKey" to unhex(it.userKey), "proof" to it.request.bytes("proof"), "signedAt" to it.request.long("signedAt"), "deviceSeq" to it.request.long("deviceSeq"))
                },
            )
        }
        "ListReviewMedia" -> {
            val activity = activity(p)
            obj(
                "items" to media.values.filter { it.upload.activityId == activity.activityId && it.source != null }.mapNotNull { m ->
                    m.wraps[me]?.let { obj("media" to json(m), "wrappedRef" to it) }
                },
            )
        }
        "ListReviewRecipients" -> {
            val activity = activity(p)
            // The participants, and the asking uploader, so that an upload is never hidden from its own author.
            val users = (listOf(activity.organizer, me) + activity.enrollments.map { it.userKey } + activity.checkIns.keys).distinct()
            obj(
                "recipients" to users.map { obj("recipientId" to it, "kind" to 1, "publicKey" to unhex(it)) } +
                    devices.values.map { obj("recipientId" to it.deviceId, "kind" to 2, "publicKey" to it.publicKey) },
            )
        }
        "PublishReviewMedia" -> {
            val activity = activity(p)
            val item = media[p.str("mediaId")]?.takeIf { it.upload.activityId == activity.activityId } ?: fail(404, "媒体不存在")
            if (item.upload.owner != me) fail(403, "只能发布自己上传的媒体")
            item.source = p.str("source").ifBlank { "MEDIA_SOURCE_REVIEW_UPLOAD" }
            p.objects("recipients").forEach { item.wraps[hex(it.bytes("recipientPublicKey"))] = it.bytes("wrappedRef") }
            obj()
        }
        "ConfirmAdminLogin" -> {
            if (role != OWNER && role != ORGANIZER) fail(403, "只有持有者或组织者可以确认管理登录")
            val challenge = challenges[p.str("challengeId")] ?: fail(404, "登录请求不存在")
            if (challenge.device != null) fail(409, "该登录请求已确认")
            if (challenge.devicePublicKey != p.str("devicePublicKey")) fail(400, "设备公钥不符")
            val device = Device("dev-${token()}", unb64(challenge.devicePublicKey), challenge.label.ifBlank { p.str("label") })
            devices[device.deviceId] = device
            challenge.device = device
            challenge.actorRole = ROLES.indexOf(role) + 1
            println("[admin] 小组 $serverId 的管理登录 ${challenge.challengeId} 已确认，设备 ${device.deviceId}")
            obj("actorRole" to challenge.actorRole, "device" to device.json())
        }
        "GrantAdminMediaKeys" -> {
            if (role != OWNER && role != ORGANIZER) fail(403, "只有持有者或组织者可以授权")
            val device = devices[p.str("deviceId")] ?: fail(404, "设备不存在")
            val granted = p.objects("keys").count { key ->
                val item = media[key.str("mediaId")]?.takeIf { it.upload.activityId == key.str("activityId") }
                item?.wraps?.put(hex(device.publicKey), key.bytes("wrappedRef"))
                item != null
            }
            obj("granted" to granted)
        }
        else -> fail(404, "未知方法 $method")
    }

    private fun move(activity: Activity, target: String) {
        // States only move forward; ARCHIVED and CANCELLED are final.
        val from = STATES.indexOf(activity.state)
        val to = STATES.indexOf(target)
        if (to < 0) fail(400, "未知状态 $target")
        if (from >= STATES.indexOf(ARCHIVED) || to <= from) fail(409, "活动不能从 ${activity.state} 变为 $target")
        activity.state = target
        if (target == REVIEW && activity.endsAt == 0L) activity.endsAt = now()
        if (target == ARCHIVED) activity.reviewArchivedAt = now()
    }

    // ---- media gateway ----

    fun createUpload(me: String, p: JsonObject): JsonObject {
        active(me)
        val activity = activity(p)
        val total = p.long("totalSize")
        if (total <= 0) fail(400, "totalSize 无效")
        if (total > MAX_MEDIA) fail(413, "媒体超过 100 MiB 上限")
        val mediaId = p.str("mediaId").ifBlank { fail(400, "缺少 mediaId") }
        if (mediaId in media || uploads.values.any { it.mediaId == mediaId }) fail(409, "媒体已存在")
        val upload = Upload("up-${token()}", mediaId, activity.activityId, p.int("kind"), p.str("mime"), total, me)
        uploads[upload.uploadId] = upload
        return obj("uploadId" to upload.uploadId, "uploadLength" to total, "uploadOffset" to 0L)
    }

    fun upload(me: String, uploadId: String): Upload {
        val upload = uploads[uploadId] ?: fail(404, "上传会话不存在")
        if (upload.owner != me) fail(403, "不是你的上传")
        return upload
    }

    /** Appends one chunk at [offset]; a stale offset gets 409 with the real one. Returns the new offset. */
    fun append(me: String, uploadId: String, offset: Long, chunk: ByteArray): Long {
        val upload = upload(me, uploadId)
        if (offset != upload.offset) fail(409, "偏移不符", mapOf("Upload-Offset" to "${upload.offset}"))
        if (upload.offset + chunk.size > upload.length) fail(400, "超出声明的长度")
        upload.bytes.write(chunk)
        return upload.offset
    }

    fun complete(me: String, uploadId: String): JsonObject {
        val upload = upload(me, uploadId)
        if (upload.offset != upload.length) fail(409, "上传未完成", mapOf("Upload-Offset" to "${upload.offset}"))
        uploads.remove(uploadId)
        media[upload.mediaId] = Media(upload)
        return obj("mediaId" to upload.mediaId)
    }

    fun abort(me: String, uploadId: String) {
        upload(me, uploadId)
        uploads.remove(uploadId)
    }

    fun blob(me: String, mediaId: String): ByteArray {
        active(me)
        return (media[mediaId] ?: fail(404, "媒体不存在")).bytes
    }

    // ---- admin console ----

    fun applicationsJson() = obj("applications" to applications.map(::json))

    fun decide(applicationId: String, approve: Boolean, reason: String): JsonObject {
        val application = applications.firstOrNull { it.applicationId == applicationId } ?: fail(404, "申请不存在")
        if (application.status != PENDING_APPLICATION) fail(409, "申请已处理")
        application.status = if (approve) "STATUS_APPROVED" else "STATUS_REJECTED"
        application.decidedAt = now()
        application.decidedBy = members.entries.firstOrNull { it.value.role == OWNER }?.key.orEmpty()
        application.rejectReason = reason
        members[application.userKey] = Member(MEMBER, if (approve) ACTIVE else REJECTED)
        println("[admin] 小组 $serverId 的申请 $applicationId：${application.status}")
        return json(application)
    }

    fun membersJson() = obj(
        "members" to members.filterValues { it.state == ACTIVE }.map { (key, m) -> obj("publicKeyHex" to key, "role" to m.role, "state" to m.state) },
    )

    fun setRole(publicKeyHex: String, role: String): JsonObject {
        val member = members[publicKeyHex.lowercase()]?.takeIf { it.state == ACTIVE } ?: fail(404, "不是该小组的成员")
        if (role !in ROLES) fail(400, "未知角色 $role")
        member.role = role
        println("[admin] 小组 $serverId 成员 $publicKeyHex 的角色：$role")
        return membership(publicKeyHex.lowercase(), member)
    }

    fun openChallenge(host: String, label: String, origin: String, devicePublicKey: String): JsonObject {
        // The console's own device key; a fresh random one when none is given.
        val key = devicePublicKey.ifBlank { b64(ByteArray(32).also(SecureRandom()::nextBytes)) }
        if (unb64(key).size != 32) fail(400, "devicePublicKey 须为 32 字节的 Base64")
        val challenge = Challenge("chl-${token()}", key, label.ifBlank { "管理控制台" }, origin.ifBlank { "http://$host/admin" })
        challenges[challenge.challengeId] = challenge
        val query = listOf(
            "server" to serverId, "challenge" to challenge.challengeId, "device" to key,
            "origin" to challenge.origin, "label" to challenge.label, "endpoint" to endpoint(host, serverId),
        ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        val link = "gather://admin-login?$query"
        println("[admin] 小组 $serverId 的管理登录二维码：$link")
        return obj("challengeId" to challenge.challengeId, "link" to link)
    }

    fun challengeJson(challengeId: String): JsonObject {
        val challenge = challenges[challengeId] ?: fail(404, "登录请求不存在")
        return obj(
            "challengeId" to challengeId, "confirmed" to (challenge.device != null),
            "actorRole" to challenge.actorRole, "device" to challenge.device?.json(),
        )
    }

    // ---- helpers and shapes ----

    private fun active(me: String): Member = members[me]?.takeIf { it.state == ACTIVE } ?: fail(403, "不是该小组的成员")

    private fun usableInvite(inviteId: String) = invites.firstOrNull { it.inviteId == inviteId && !it.revoked }

    private fun activity(p: JsonObject) = activities[p.str("activityId")] ?: fail(404, "活动不存在")

    /** The activity, when [me] organizes it or owns the group. */
    private fun managed(p: JsonObject, me: String, role: String): Activity =
        activity(p).also { if (it.organizer != me && role != OWNER) fail(403, "只有组织者可以操作") }

    private fun membership(key: String, m: Member) = obj("serverId" to serverId, "userPublicKey" to unhex(key), "role" to m.role, "state" to m.state)

    private fun json(a: Application) = obj(
        "applicationId" to a.applicationId, "serverId" to serverId, "userPublicKey" to unhex(a.userKey), "inviteId" to a.inviteId,
        "message" to a.message, "status" to a.status, "createdAt" to a.createdAt, "decidedAt" to a.decidedAt,
        "decidedBy" to (if (a.decidedBy.isEmpty()) ByteArray(0) else unhex(a.decidedBy)), "rejectReason" to a.rejectReason,
    )

    private fun json(a: Activity) = obj(
        "activityId" to a.activityId, "serverId" to serverId, "groupName" to name, "title" to a.title, "state" to a.state,
        "startsAt" to a.startsAt, "capacity" to a.capacity, "organizerPublicKey" to unhex(a.organizer), "details" to a.details,
        "endsAt" to a.endsAt, "confirmedAt" to a.confirmedAt, "formalThreadId" to a.formalThreadId, "reviewArchivedAt" to a.reviewArchivedAt,
    )

    private fun json(a: Activity, e: Enrollment) =
        obj("activityId" to a.activityId, "userPublicKey" to unhex(e.userKey), "status" to e.status, "enrolledAt" to e.enrolledAt)

    private fun json(a: Activity, c: CheckIn) = obj(
        "activityId" to a.activityId, "userPublicKey" to unhex(c.userKey), "method" to c.request.str("method").ifBlank { "CHECK_IN_METHOD_QR" },
        "manual" to c.request.bool("manual"), "recordCiphertext" to c.request.bytes("recordCiphertext"), "tokenHash" to c.tokenHash,
        "proof" to c.request.bytes("proof"), "signedAt" to c.request.long("signedAt"), "deviceSeq" to c.request.long("deviceSeq"),
    )

    private fun json(m: Media) = obj(
        "mediaId" to m.upload.mediaId, "activityId" to m.upload.activityId, "kind" to m.upload.kind, "mime" to m.upload.mime,
        "sizeBytes" to m.bytes.size.toLong(), "ownerPublicKey" to unhex(m.upload.owner), "createdAt" to m.createdAt,
        "source" to m.source, "uploaderKind" to "UPLOADER_KIND_USER", "uploaderId" to m.upload.owner, "uploaderLabel" to "",
    )

    companion object {
        private const val OWNER = "MEMBERSHIP_ROLE_OWNER"
        private const val ORGANIZER = "MEMBERSHIP_ROLE_ORGANIZER"
        private const val MEMBER = "MEMBERSHIP_ROLE_MEMBER"
        private val ROLES = listOf(OWNER, ORGANIZER, MEMBER)
        private const val ACTIVE = "MEMBERSHIP_STATE_ACTIVE"
        private const val PENDING = "MEMBERSHIP_STATE_PENDING"
        private const val REJECTED = "MEMBERSHIP_STATE_REJECTED"
        private const val PENDING_APPLICATION = "STATUS_PENDING"
        private const val APPROVAL = "ADMISSION_LINK_APPROVAL"
        private const val ENROLLED = "ENROLLMENT_STATUS_ENROLLED"
        private const val WAITLIST = "ENROLLMENT_STATUS_WAITLIST"
        private const val DRAFT = "ACTIVITY_STATE_DRAFT"
        private const val PUBLISHED = "ACTIVITY_STATE_PUBLISHED"
        private const val IMMINENT = "ACTIVITY_STATE_IMMINENT"
        private const val ONGOING = "ACTIVITY_STATE_ONGOING"
        private const val REVIEW = "ACTIVITY_STATE_REVIEW"
        private const val ARCHIVED = "ACTIVITY_STATE_ARCHIVED"

        /** In enum order, numbered from 1. */
        private val STATES = listOf(DRAFT, PUBLISHED, IMMINENT, ONGOING, REVIEW, ARCHIVED, "ACTIVITY_STATE_CANCELLED")
        private const val MAX_MEDIA = 104_857_600L

        fun fromSeed(g: JsonObject): GroupServer {
            val group = GroupServer(
                g.str("serverId"), g.str("name"), g.str("description"), g.str("announcement"), g.bytes("avatar"),
                g.str("admission").ifBlank { "ADMISSION_LINK_PASSPORT" }, g.str("invitePolicy").ifBlank { "INVITE_POLICY_OWNER" },
                g.bool("anyoneCanOrganize"), g.bool("public"),
            )
            val owner = g.str("owner").lowercase()
            if (owner.isNotEmpty()) group.members[owner] = Member(OWNER, ACTIVE)
            g.strings("invites").forEach { group.invites += Invite(it) }
            g.objects("activities").forEach { a ->
                val activity = Activity(
                    a.str("activityId").ifBlank { "act-${token()}" }, a.str("title"), a.str("state").ifBlank { PUBLISHED },
                    a.long("startsAt"), a.int("capacity"), a.str("organizer").lowercase().ifBlank { owner }, a.str("details"),
                )
                group.activities[activity.activityId] = activity
            }
            return group
        }
    }
}
