/*
 * Holds one fixed set of debug data in a singleton: a user profile, one server with its info and
 * members, a list of activities, no enrollments, and one search result. The server info reuses the
 * server's fields. Activity times are worked out in seconds from the clock once, when the object
 * is first used, so they do not move forward later. `activities` is the only mutable field, and
 * only `setCheckinOrganizer` replaces it.
 */
package dev.gather.android.debug

import dev.gather.android.model.ActivityDto
import dev.gather.android.model.EnrollmentDto
import dev.gather.android.model.GlobalProfileDto
import dev.gather.android.model.MembershipDto
import dev.gather.android.model.ServerContextDto
import dev.gather.android.model.ServerInfoDto
import dev.gather.android.model.ServerRecordDto

/** in-memory fixture data for debug builds */
object FixtureData {
    /**
     * Timestamps here are in seconds, the same unit the activity times use after dividing
     * milliseconds by 1000.
     */
    val profile = GlobalProfileDto(
        userId = "fixture-user", username = "fixture", nickname = "测试用户",
        email = "fixture@example.invalid", emailVerified = true,
        registeredAt = 1_700_000_000L, updatedAt = 1_700_000_000L,
    )
    /**
     * The user is the owner of this server, which matches the first membership below.
     */
    val server = ServerContextDto(
        serverId = "fixture-server", name = "山野同行",
        description = "周末一起走进山里", role = "MEMBERSHIP_ROLE_OWNER",
        state = "MEMBERSHIP_STATE_ACTIVE", joinedAt = 1_700_000_000L,
    )
    /**
     * Id, name and description are copied from `server` so the two objects stay the same if the
     * server fixture is edited.
     */
    val serverInfo = ServerInfoDto(
        serverId = server.serverId, name = server.name, description = server.description,
        announcement = "本周六梧桐山，08:30 北门集合。",
    )
    /**
     * Three active memberships, one owner and two plain members, each with an empty byte array.
     */
    val members = listOf(
        MembershipDto(server.serverId, ByteArray(0), "MEMBERSHIP_ROLE_OWNER", "MEMBERSHIP_STATE_ACTIVE"),
        MembershipDto(server.serverId, ByteArray(0), "MEMBERSHIP_ROLE_MEMBER", "MEMBERSHIP_STATE_ACTIVE"),
        MembershipDto(server.serverId, ByteArray(0), "MEMBERSHIP_ROLE_MEMBER", "MEMBERSHIP_STATE_ACTIVE"),
    )
    // activities span the published, review, archived and ongoing states; the two check-in
    // fixtures started 30 minutes ago and carry a placeholder organizer key of 32 x 0x7f
    var activities = listOf(
        ActivityDto("fixture-activity-1", server.serverId, server.name, "周六梧桐山徒步",
            "ACTIVITY_STATE_PUBLISHED", System.currentTimeMillis() / 1000 + 86400, 12, ByteArray(0),
            "## 路线\n北门集合，沿溪谷上山，全程约 8km。\n\n- 带 1L 水\n- [x] 穿防滑鞋\n\n| 时间 | 安排 |\n|:---|:---|\n| 08:30 | 集合 |\n| 09:00 | 出发 |\n\n> 雨天顺延，请留意讨论区。"),
        ActivityDto("fixture-activity-2", server.serverId, server.name, "上周日海边清理",
            "ACTIVITY_STATE_REVIEW", System.currentTimeMillis() / 1000 - 259200, 0, ByteArray(0),
            "感谢大家，回顾照片整理中。"),
        ActivityDto("fixture-activity-archived", server.serverId, server.name, "上月城市徒步 · 归档",
            "ACTIVITY_STATE_ARCHIVED", System.currentTimeMillis() / 1000 - 2592000, 8, ByteArray(0),
            "归档活动，媒体只读。"),
        ActivityDto("fixture-checkin", server.serverId, server.name, "周六梧桐山徒步 · 签到",
            "ACTIVITY_STATE_ONGOING", System.currentTimeMillis() / 1000 - 1800, 12, ByteArray(32) { 0x7f }, "签到测试活动。"),
        ActivityDto("fixture-checkin-member", server.serverId, server.name, "周六梧桐山徒步 · 成员签到",
            "ACTIVITY_STATE_ONGOING", System.currentTimeMillis() / 1000 - 1800, 12, ByteArray(32) { 0x7f }, "成员签到测试活动。"),
    )
    /**
     * Empty, so any enrollment view built from this fixture shows nothing.
     */
    val enrollments = emptyList<EnrollmentDto>()

    // points the organizer key of every check-in fixture activity at the given public key
    fun setCheckinOrganizer(publicKey: ByteArray) {
        // Builds a new list instead of changing the old one. The prefix test matches both
        // "fixture-checkin" and "fixture-checkin-member", and every other activity is kept
        // unchanged.
        activities = activities.map { if (it.activityId.startsWith("fixture-checkin")) it.copy(organizerPublicKey = publicKey) else it }
    }

    // search fixture: a single public server record
    fun searchResults() = listOf(
        ServerRecordDto("fixture-public", "城市散步", "下班后走一段路", "", true),
    )
}
