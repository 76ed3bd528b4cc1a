/*
 * Holds one activity decoded by kotlinx.serialization, where every field has a default so a
 * missing key gives an empty string, a zero timestamp or an empty key array. Timestamps are read
 * as strings through StringLongSerializer and the organizer key as Base64 bytes. The state string
 * maps to a number, which drives the terminal check and the display label.
 */
package dev.gather.android.model

import dev.gather.android.networking.Base64BytesSerializer
import dev.gather.android.networking.StringLongSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ActivityDto(
    val activityId: String = "",
    val serverId: String = "",
    val groupName: String = "",
    val title: String = "",
    val state: String = "",
    @Serializable(with = StringLongSerializer::class)
    val startsAt: Long = 0L,
    val capacity: Int = 0,
    @Serializable(with = Base64BytesSerializer::class)
    val organizerPublicKey: ByteArray = ByteArray(0),
    val details: String = "",
    @Serializable(with = StringLongSerializer::class)
    val endsAt: Long = 0L,
    @Serializable(with = StringLongSerializer::class)
    val confirmedAt: Long = 0L,
    val formalThreadId: String = "",
    @Serializable(with = StringLongSerializer::class)
    val reviewArchivedAt: Long = 0L,
) {
    /**
     * Any unmatched string, including the empty default, gives 0.
     */
    val stateNumber: Int
        get() =
            when (state) {
                "ACTIVITY_STATE_DRAFT" -> 1
                "ACTIVITY_STATE_PUBLISHED" -> 2
                "ACTIVITY_STATE_IMMINENT" -> 3
                "ACTIVITY_STATE_ONGOING" -> 4
                "ACTIVITY_STATE_REVIEW" -> 5
                "ACTIVITY_STATE_ARCHIVED" -> 6
                "ACTIVITY_STATE_CANCELLED" -> 7
                else -> 0
            }

    /**
     * Only archived (6) and cancelled (7) count, so unknown state 0 is not terminal.
     */
    val isTerminal: Boolean
        get() = stateNumber == 6 || stateNumber == 7

    /**
     * The label for 0 is the else branch.
     */
    val stateLabel: String
        get() =
            when (stateNumber) {
                1 -> "草稿"
                2 -> "已发布"
                3 -> "临近"
                4 -> "进行中"
                5 -> "回顾期"
                6 -> "已归档"
                7 -> "已取消"
                else -> "未知"
            }
}
